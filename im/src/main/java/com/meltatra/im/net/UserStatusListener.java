/*
 * Callback interface through which UserEvent status changes reach listeners.
 */
package com.meltatra.im.net;

import java.util.EventListener;

public interface UserStatusListener extends EventListener {
    public void userStatusChange(UserEvent event);
}
