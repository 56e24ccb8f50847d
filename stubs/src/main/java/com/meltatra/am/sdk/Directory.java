package com.meltatra.am.sdk;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The access-manager stand-in's own directory, not a type of the SDK it stands in for: users
 * (DN, password, attributes) and roles held in memory. At start it loads the properties file
 * named by the system property im.stubs.directory, if set:
 * <pre>
 * user.1.dn=uid=alice,ou=People,o=example.com
 * user.1.password=secret
 * user.1.uid=alice            (any other key is an attribute with one value)
 * role.1.dn=cn=IMAdminUser,o=example.com
 * </pre>
 * The same file holds the policies (see com.sun.identity.policy.PolicyManager).
 * DNs match ignoring case.
 */
public final class Directory {
    public static final String FILE = "im.stubs.directory";

    // lower-case DN -> AMUser
    static Hashtable users = new Hashtable();
    // lower-case DN -> AMRole
    static Hashtable roles = new Hashtable();

    static {
        Properties p = read();
        Hashtable entries = new Hashtable();
        Enumeration e = p.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String[] part = key.split("\\.", 3);
            if (part.length < 3) {
                continue;
            }
            if (part[0].equals("role") && part[2].equals("dn")) {
                String dn = p.getProperty(key);
                roles.put(dn.toLowerCase(), new AMRole(dn));
            } else if (part[0].equals("user")) {
                Hashtable entry = (Hashtable) entries.get(part[1]);
                if (entry == null) {
                    entry = new Hashtable();
                    entries.put(part[1], entry);
                }
                entry.put(part[2], p.getProperty(key));
            }
        }
        Iterator i = entries.values().iterator();
        while (i.hasNext()) {
            Hashtable entry = (Hashtable) i.next();
            String dn = (String) entry.remove("dn");
            String password = (String) entry.remove("password");
            if (dn != null) {
                addUser(dn, password, entry);
            }
        }
    }

    private Directory() {
    }

    /**
     * Reads the file named by im.stubs.directory; empty when it is not set or cannot be read.
     */
    public static Properties read() {
        Properties p = new Properties();
        String file = System.getProperty(FILE);
        if (file != null) {
            try {
                FileInputStream in = new FileInputStream(file);
                p.load(in);
                in.close();
            } catch (IOException e) {
                System.err.println("Directory: cannot read " + file + ": " + e);
            }
        }
        return p;
    }

    /**
     * Adds or replaces a user. Attribute values are Strings or Sets of Strings.
     */
    public static synchronized void addUser(String dn, String password, Map attributes) {
        users.put(dn.toLowerCase(), new AMUser(dn, password, attributes));
    }

    /**
     * Returns the DN of the user whose DN or uid is the name and whose password is the one
     * given, else null.
     */
    public static synchronized String authenticate(String name, String password) {
        AMUser user = (AMUser) users.get(name.toLowerCase());
        Iterator i = users.values().iterator();
        while (user == null && i.hasNext()) {
            AMUser u = (AMUser) i.next();
            if (u.getAttribute("uid").contains(name)) {
                user = u;
            }
        }
        if (user == null || user.password == null || !user.password.equals(password)) {
            return null;
        }
        return user.getDN();
    }
}
