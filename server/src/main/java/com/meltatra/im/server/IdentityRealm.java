package com.meltatra.im.server;

import com.meltatra.am.sdk.AMUser;
import com.meltatra.sso.SSOToken;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An LDAP realm whose users sign on through the identity server: their
 * domain follows the organization of the session (see LDAPRealm), and their
 * attributes come from the identity server's user entry, with the rights
 * IMPolicy reads in identity mode.
 */
public class IdentityRealm extends LDAPRealm {

    /** The user attributes IMPolicy decides by, under the names it reads. */
    static final String[] POLICY_ATTRIBUTES = { IMPolicy.NEWS_MANAGE_ATTR, IMPolicy.ALERTS_SEND_ATTR,
            IMPolicy.FORUM_MANAGE_ATTR, IMPolicy.USER_SETTINGS_ATTR, IMPolicy.PRESENCE_ACCESS_ATTR,
            IMPolicy.ROLE_ATTR, NMSConnection.ONLINESTATUS_MANAGE_ATTR, NMSConnection.ALERTS_ACCESS_ATTR,
            NMSConnection.CHAT_INVITE_ATTR, NMSConnection.CHAT_ACCESS_ATTR };

    public IdentityRealm() throws RealmException, FileNotFoundException, IOException {
    }

    /**
     * Puts the requested attributes of the user, its policy attributes and
     * its DN ("dn") into attributes.
     */
    void loadUserAttributes(SSOToken token, AMUser user, Map attributes, Set attributeNames) {
        // The requested names are copied so the caller's set is left unchanged. The policy
        // attributes are always fetched, so IMPolicy can decide even when the caller did not ask
        // for them.
        Set names = new HashSet(attributeNames);
        names.addAll(Arrays.asList(POLICY_ATTRIBUTES));
        attributes.putAll(user.getAttributes(names));
        // "dn" is put after putAll, so it replaces any attribute of that name returned by the
        // identity server.
        attributes.put("dn", user.getDN());
    }
}
