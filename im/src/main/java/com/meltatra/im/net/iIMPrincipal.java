package com.meltatra.im.net;

import com.meltatra.im.util.StringUtility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A principal (user or group) known to the IM server. Its UID is name@server, or just the name
 * when there is no server. Two principals of the same kind are equal when their UIDs match
 * ignoring case. Attribute values are a String or a Set of Strings.
 */
public class iIMPrincipal implements Serializable {
    /**
     * Fixed, so the serialized form stays readable as long as the fields are compatible.
     */
    static final long serialVersionUID = 4520719841365247161L;

    protected String _name;
    protected String _server;
    protected String _displayName;
    protected String _distinguishedName;
    /**
     * Values are a String or a Set of Strings. Writes and lookups lock this object.
     */
    protected HashMap _attributes = new HashMap();

    public iIMPrincipal(String name, String server, String displayName) {
        _name = name;
        _server = server;
        _displayName = displayName;
    }

    public String getUID() {
        if (_server == null)
            return _name;
        // For example, name "user" and server "host" give "user@host".
        return _name + "@" + _server;
    }

    public String getName() {
        return _name;
    }

    public String getServer() {
        return _server;
    }

    public void setServer(String server) {
        // This changes the UID, so it changes equals and hashCode too. Do not call it on a
        // principal held in a hashed collection.
        _server = server;
    }

    /**
     * Falls back to the name when no display name was given.
     */
    public String getDisplayName() {
        if (_displayName == null)
            return _name;
        return _displayName;
    }

    public String getDistinguishedName() {
        return _distinguishedName;
    }

    public synchronized void setAttribute(String name, Object value) {
        _attributes.put(name, value);
    }

    public synchronized Map getAttributes() {
        // Returns the live map, not a copy. Changes made through it bypass this object's lock.
        return _attributes;
    }

    public synchronized Object getValue(String name) {
        return _attributes.get(name);
    }

    /**
     * A single String value is returned wrapped in a Set.
     */
    public synchronized Set getValueSet(String name) {
        Object o = _attributes.get(name);
        // A stored Set is returned as is, so changing it changes the attribute.
        if (o == null || o instanceof Set)
            return (Set) o;
        Set s = new HashSet();
        s.add(o);
        return s;
    }

    /**
     * The first value of a Set, or the value itself; null when absent or empty.
     */
    public synchronized String getSingleStringValue(String name) {
        return StringUtility.getFirstAttr(_attributes.get(name));
    }

    public String getAttribute(String name) {
        return getSingleStringValue(name);
    }

    public boolean equals(Object other) {
        // The exact class must match, so a subclass instance never equals a base instance.
        if (other == null || other.getClass() != getClass())
            return false;
        String uid = getUID();
        String otherUid = ((iIMPrincipal) other).getUID();
        return uid == null ? otherUid == null : uid.equalsIgnoreCase(otherUid);
    }

    public int hashCode() {
        String uid = getUID();
        // Hashes the lower-cased UID so that UIDs differing only in case, which equals treats as
        // equal, get the same hash.
        return uid == null ? 0 : uid.toLowerCase().hashCode();
    }

    public String toString() {
        return getUID();
    }
}
