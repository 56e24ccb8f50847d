package com.sun.im.provider;

import com.sun.im.service.ReadOnlyMessage;

import java.util.List;

/**
 * A message archive plugged into the server. Providers are loaded by class
 * name and need a public no-argument constructor; the server calls open()
 * once and then reports logins, conferences and messages.
 */
public abstract class ArchiveProvider {

    /**
     * Must stay public and argument-free because providers are created by class name.
     */
    public ArchiveProvider() {
    }

    /**
     * Called once, before any of the on* callbacks.
     */
    public abstract void open() throws Exception;

    /**
     * Releases the archive. Does nothing unless a provider overrides it.
     */
    public void close() {
    }

    public abstract void onLogin(String uid);

    public abstract void onLogout(String uid);

    public abstract void onSetup(String conferenceAddress, String uid);

    public abstract void onJoin(String conferenceAddress, String uid);

    public abstract void onLeave(String conferenceAddress, String uid);

    public abstract void onClose(String conferenceAddress, String uid);

    public abstract void onInvite(String conferenceAddress, ReadOnlyMessage message);

    public abstract void onMessage(ReadOnlyMessage message);

    /**
     * A message whose archiving is restricted to the UIDs in accessList.
     * Unless a provider overrides it, the list is ignored and the message is
     * archived like any other.
     */
    public void onMessage(List accessList, ReadOnlyMessage message) {
        // Without an override the access list is dropped, so restricted messages land in the same
        // archive as all others.
        onMessage(message);
    }

    public abstract void onConferenceMessage(String conferenceAddress, ReadOnlyMessage message);
}
