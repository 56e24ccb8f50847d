/*
 * Decides whether to accept a server certificate during an SSL handshake through the JSS approval
 * callback. A static initializer reads the system property com.meltatra.im.trust_all_server_certs
 * once, at class load. approve then walks the validity reasons reported for the certificate and
 * logs a line for each. It accepts the certificate when there are no reasons, or when the
 * trust-all flag is set.
 */
package com.meltatra.im.server;

import java.util.Enumeration;

import org.mozilla.jss.crypto.X509Certificate;
import org.mozilla.jss.ssl.SSLCertificateApprovalCallback;

/**
 * Callback class for SSL
 */
public class ApprovalCallback implements SSLCertificateApprovalCallback {

	/**
	 * Created on the first call to getInstance and reused by every later call.
	 */
	private static ApprovalCallback theInstance = null;
	/**
	 * Public and not final, so other code can change it after the static initializer sets it;
	 * approve reads it on every call.
	 */
	public static boolean trustAllServerCerts = false;

	static {
		try {
			String tmp = System.getProperty("com.meltatra.im.trust_all_server_certs");
			// Only the exact lowercase string "true" turns trust-all on; "TRUE" or an absent
			// property leaves it false.
			if (tmp != null && tmp.equals("true")) {
				trustAllServerCerts = true;
			} else {
				trustAllServerCerts = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			trustAllServerCerts = false;
		}
	}

	private ApprovalCallback() {
	}

	public static ApprovalCallback getInstance() {
		if (theInstance == null) {
			theInstance = new ApprovalCallback();
		}
		return theInstance;
	}

	/**
	 * Example: two reasons with trustAllServerCerts false give one error log entry that lists both
	 * reasons, and the method returns false.
	 */
	public boolean approve(X509Certificate cert, SSLCertificateApprovalCallback.ValidityStatus status) {
		StringBuffer ret = new StringBuffer("[ApprovalCallback]");
		ret.append("SubjectDN = " + cert.getSubjectDN().getName() + " \n");
		Enumeration errors = status.getReasons();
		int numReasons = 0;
		while (errors.hasMoreElements()) {
			SSLCertificateApprovalCallback.ValidityItem item = (SSLCertificateApprovalCallback.ValidityItem) errors.nextElement();
			int reason = item.getReason();
			numReasons++;
			// reason codes are NSS/SSL error numbers
			switch (reason) {
				case -8156:
					ret.append("CA Cert of the certificate is invalid[" + reason + "] \n");
					break;
				case -8172:
					ret.append("Received a certificate with untrusted issuer[" + reason + "] \n");
					break;
				case -8171:
					ret.append("Received a untrusted certificate[" + reason + "] \n");
					break;
				case -12276:
				case -8179:
					ret.append("Unknown issuer of the certificate[" + reason + "] \n");
					break;
				// Any code not listed above still counts toward numReasons, so it leads to
				// rejection unless trust-all is set.
				default:
					ret.append("Untrusted certificate[" + reason + "] \n");
			}
		}

		// A status with no reasons means the certificate passed every check, so it is accepted
		// whatever the flag says.
		if (numReasons == 0) {
			ret.append("Received Trusted Certificate \n");
			Log.out.info(ret.toString());
			return true;
		}

		// Expose all possible reasons in the log, then decide
		if (trustAllServerCerts) {
			ret.append("Trusting the certificate as the option of trust all certs is set \n");
			Log.out.info(ret.toString());
			return true;
		} else {
			ret.append("Rejecting the certificate \n");
			Log.out.error(ret.toString());
			return false;
		}
	}
}
