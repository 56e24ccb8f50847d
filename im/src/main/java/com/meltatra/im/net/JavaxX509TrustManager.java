package com.meltatra.im.net;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that leaves the trust decision to a CertificateVerify. SSLConnectionFactory loads
 * it by name and takes its socket factory.
 */
public class JavaxX509TrustManager implements X509TrustManager {
    private CertificateVerify _verifier;

    public JavaxX509TrustManager(CertificateVerify verifier) {
        _verifier = verifier;
    }

    /**
     * A TLS socket factory that uses this trust manager.
     */
    public SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
        // Null key managers and a null random let the installed providers supply their defaults.
        // Only the trust decision is replaced.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { this }, null);
        return ctx.getSocketFactory();
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain);
    }

    public X509Certificate[] getAcceptedIssuers() {
        // An empty array names no accepted CA when a peer is asked for its certificate.
        return new X509Certificate[0];
    }

    private void check(X509Certificate[] chain) throws CertificateException {
        // authType is ignored. A false answer aborts the handshake with a CertificateException.
        if (!_verifier.doYouTrustCertificate(chain))
            throw new CertificateException("certificate not trusted");
    }
}
