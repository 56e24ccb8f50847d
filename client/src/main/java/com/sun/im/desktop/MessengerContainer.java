package com.sun.im.desktop;

/**
 * A client window that hosts plug-in elements (a chat, a conference, an alert...).
 */
public interface MessengerContainer {
}
