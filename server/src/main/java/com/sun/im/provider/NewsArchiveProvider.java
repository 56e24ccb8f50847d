package com.sun.im.provider;

import com.sun.im.service.ReadOnlyMessage;

/**
 * An ArchiveProvider that also archives news channels.
 */
public interface NewsArchiveProvider {

    /**
     * This is an interface, so a news provider extends ArchiveProvider and implements this as
     * well.
     */
    public void onNewsMessage(String addr, ReadOnlyMessage message);

    public void onSubscribe(String addr, String uid);

    public void onUnsubscribe(String addr, String uid);
}
