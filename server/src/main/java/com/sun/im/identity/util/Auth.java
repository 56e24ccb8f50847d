package com.sun.im.identity.util;

import com.meltatra.im.server.ServerConfig;
import com.meltatra.sso.SSOTokenManager;

/**
 * The identity server's administrator (iim.identity.admindn and
 * iim.identity.adminpassword in iim.conf) and the organization of a signed
 * on user.
 */
public final class Auth {

    private Auth() {
    }

    public static String getAdminDN() {
        return ServerConfig.getServerConfig().getSetting("iim.identity.admindn");
    }

    public static String getAdminPassword() {
        return ServerConfig.getServerConfig().getSetting("iim.identity.adminpassword");
    }

    /**
     * The DN of the organization (the first o= entry up the tree) of the
     * session's user, for example o=example.com for
     * uid=alice,ou=People,o=example.com; null when the session is unknown.
     */
    public static String getOrganizationDN(String ssoToken) {
        try {
            String dn = SSOTokenManager.getInstance().createSSOToken(ssoToken).getPrincipal().getName();
            // A DN that itself starts with o= is already the organization and is returned whole.
            if (dn.toLowerCase().startsWith("o=")) {
                return dn;
            }
            // Lowercased only to find the position; the substring keeps the original case, so
            // uid=a,O=Ex.com gives O=Ex.com.
            int i = dn.toLowerCase().indexOf(",o=");
            return i < 0 ? null : dn.substring(i + 1);
        } catch (Exception e) {
            return null;
        }
    }
}
