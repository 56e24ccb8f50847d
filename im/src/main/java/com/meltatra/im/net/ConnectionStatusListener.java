/*
 * Receives ConnectionEvent callbacks when a connection is lost or an update is available.
 */
package com.meltatra.im.net;

import java.util.EventListener;

public interface ConnectionStatusListener extends EventListener {
  public void connectionLost(ConnectionEvent event);
  public void updateAvailable( ConnectionEvent event);
}
