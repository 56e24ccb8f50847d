package com.meltatra.im.net;

import java.security.cert.X509Certificate;

/**
 * Describes the mechanism which can be used by an application to decide
 * whether an X.509 certificate provided by a server at connection negotiation
 * should be accepted.
 */
public interface CertificateVerify
{
  /**
   * Decides whether a server certificate should be accepted.
   *
   * @param certs The chain of certificates starting with the peer certificate.
   * @return true if the certificates should be accepted, otherwise false
   */
  boolean doYouTrustCertificate(X509Certificate[] certs);
}
