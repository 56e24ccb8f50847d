package com.sun.im.desktop;

/**
 * A plug-in's listener on a conference: the text each member writes, and members
 * coming (online true) and going.
 */
public interface MessengerConferenceListener {

    public void onTextMessageAdded(String uid, String text);

    /**
     * online false means the member left.
     */
    public void onEvent(String uid, boolean online);
}
