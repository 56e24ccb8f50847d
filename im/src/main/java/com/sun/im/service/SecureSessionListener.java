package com.sun.im.service;

import java.security.cert.X509Certificate;

/**
 * Told about session errors and asked whether to trust the server's certificate chain.
 */
public interface SecureSessionListener {
    /**
     * Returning false means the server's certificate chain is not trusted.
     */
    boolean onX509Certificate(X509Certificate[] chain);

    void onError(CollaborationException e);
}
