/*
 * Callbacks Storage invokes after a message file is written or deleted.
 */
package com.meltatra.im.server;

import java.util.EventListener;

public interface StorageListener extends EventListener 
{
    public void messageAdded(StorageEvent e);
    public void messageDeleted(StorageEvent e);
}
