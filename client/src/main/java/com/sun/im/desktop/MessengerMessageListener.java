package com.sun.im.desktop;

import com.meltatra.im.net.BaseMessageImpl;

/**
 * A plug-in's listener on the messages the client receives.
 */
public interface MessengerMessageListener {

    /**
     * Called for each message the listener was registered for.
     */
    public void onMessage(BaseMessageImpl message);
}
