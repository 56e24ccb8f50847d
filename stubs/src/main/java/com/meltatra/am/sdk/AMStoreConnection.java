package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

/**
 * Stand-in for the access-manager SDK's AMStoreConnection: opened with a valid sign-in token,
 * it finds users and roles of the stand-in's Directory by DN.
 */
public class AMStoreConnection {

    public AMStoreConnection(SSOToken token) throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) {
            throw new SSOException("token not valid");
        }
    }

    public AMUser getUser(String dn) throws AMException {
        AMUser user = (AMUser) Directory.users.get(dn.toLowerCase());
        if (user == null) {
            throw new AMException("no user " + dn);
        }
        return user;
    }

    public AMRole getRole(String dn) throws AMException {
        AMRole role = (AMRole) Directory.roles.get(dn.toLowerCase());
        if (role == null) {
            throw new AMException("no role " + dn);
        }
        return role;
    }
}
