package com.meltatra.am.sdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the access-manager SDK's AMUser: a user of the stand-in's Directory, with
 * attributes of several values each; attribute names match ignoring case.
 */
public class AMUser {
    private String dn;
    String password;
    // lower-case attribute name -> Set of values
    private Hashtable attributes = new Hashtable();

    AMUser(String dn, String password, Map attrs) {
        this.dn = dn;
        this.password = password;
        Iterator i = attrs.keySet().iterator();
        while (i.hasNext()) {
            String name = (String) i.next();
            Object value = attrs.get(name);
            Set values = new HashSet();
            if (value instanceof Set) {
                values.addAll((Set) value);
            } else {
                values.add(value);
            }
            attributes.put(name.toLowerCase(), values);
        }
    }

    public String getDN() {
        return dn;
    }

    /**
     * Returns the attribute's values, an empty Set when the user has none.
     */
    public Set getAttribute(String name) {
        Set values = (Set) attributes.get(name.toLowerCase());
        return values == null ? new HashSet() : new HashSet(values);
    }

    /**
     * Returns, under the names asked for, the values of those attributes the user has.
     */
    public Map getAttributes(Set names) {
        Map map = new HashMap();
        Iterator i = names.iterator();
        while (i.hasNext()) {
            String name = (String) i.next();
            if (attributes.containsKey(name.toLowerCase())) {
                map.put(name, getAttribute(name));
            }
        }
        return map;
    }
}
