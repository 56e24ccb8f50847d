/*
 * Listener that exposes its user and receives status-change and access-denied events for an
 * NMSUser.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.iIMUser;

import java.util.EventListener;

public interface UserLogListener extends EventListener
{
    public iIMUser getUser();
    public void statusChanged(UserLogEvent event);
    public void accessDenied(UserLogEvent event);
}
