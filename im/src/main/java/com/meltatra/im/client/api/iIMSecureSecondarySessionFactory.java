/*
 * Replaces only the connect step of the secondary factory, opening an SSLConnectionFactory
 * instead; login and logout are inherited unchanged.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.CertificateVerify;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.SSLConnectionFactory;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.SecureSessionListener;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * Secondary-login session factory over SSL: the server's certificate chain is trusted only
 * when the session listener's onX509Certificate says so.
 */
public class iIMSecureSecondarySessionFactory extends iIMSecondarySessionFactory {

    public iIMSecureSecondarySessionFactory() throws CollaborationException {
        super();
    }

    protected ConnectionFactory connect(Properties props, final SecureSessionListener listener)
            throws IOException, CollaborationException {
        SSLConnectionFactory cf = new SSLConnectionFactory(props);
        // The verifier is handed to connect, so the listener decides on the chain while the
        // connection opens, before getSession logs in.
        cf.connect(new CertificateVerify() {
            public boolean doYouTrustCertificate(X509Certificate[] chain) {
                return listener.onX509Certificate(chain);
            }
        });
        return cf;
    }
}
