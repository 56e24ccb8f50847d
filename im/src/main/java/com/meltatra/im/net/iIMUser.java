package com.meltatra.im.net;

import java.util.HashMap;
import java.util.Map;

/**
 * A user principal; its personal queue is an iIMQueue with the same UID.
 */
public class iIMUser extends iIMPrincipal {
    static final long serialVersionUID = -3056873021858512377L;

    /**
     * Null when built with the three-argument constructor; iIMQueue reads it directly.
     */
    String _mailaddr;

    public iIMUser(String name, String server, String displayName) {
        super(name, server, displayName);
    }

    public iIMUser(String name, String server, String displayName, String mailaddr) {
        super(name, server, displayName);
        _mailaddr = mailaddr;
    }

    public void setDistinguishedName(String dn) {
        _distinguishedName = dn;
    }

    /**
     * Replaces all attributes with a copy of the given map.
     */
    public synchronized void setAllAttributes(Map attributes) {
        // The copy keeps later changes to the caller's map from reaching this user; a null map
        // throws NullPointerException.
        _attributes = new HashMap(attributes);
    }
}
