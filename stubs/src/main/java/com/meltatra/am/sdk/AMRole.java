package com.meltatra.am.sdk;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Stand-in for the access-manager SDK's AMRole: a role of the stand-in's Directory and the DNs
 * of its users.
 */
public class AMRole {
    private String dn;
    private Set members = new HashSet();

    AMRole(String dn) {
        this.dn = dn;
    }

    /**
     * Adds the users with these DNs; if one of them is not in the directory, none is added.
     */
    public void addUsers(Set dns) throws AMException {
        synchronized (Directory.class) {
            Iterator i = dns.iterator();
            while (i.hasNext()) {
                String user = (String) i.next();
                if (!Directory.users.containsKey(user.toLowerCase())) {
                    throw new AMException("no user " + user + " for role " + dn);
                }
            }
            members.addAll(dns);
        }
    }
}
