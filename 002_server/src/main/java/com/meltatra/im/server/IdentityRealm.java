package com.meltatra.im.server;

import com.meltatra.am.sdk.AMUser;
import com.meltatra.sso.SSOToken;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * An LDAP realm whose users sign on through the identity server: their
 * domain follows the organization of the session (see LDAPRealm), and their
 * attributes come from the identity server's user entry.
 */
public class IdentityRealm extends LDAPRealm {

    public IdentityRealm() throws RealmException, FileNotFoundException, IOException {
    }

    /**
     * Puts the requested attributes of the user and its DN ("dn") into attributes.
     */
    void loadUserAttributes(SSOToken token, AMUser user, Map attributes, Set attributeNames) {
        attributes.putAll(user.getAttributes(attributeNames));
        attributes.put("dn", user.getDN());
    }
}
