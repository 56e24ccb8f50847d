package com.sun.im.xmpp;

/**
 * One roster entry: a JID (here the fully qualified name of a destination),
 * its display name and the roster groups it is filed under.
 */
public class RosterItem {

    private String jid;

    private String name;

    private String[] groups;

    public RosterItem(String jid, String name, String[] groups) {
        this.jid = jid;
        this.name = name;
        // The array is stored as given, not copied, so later changes the caller makes to it show
        // in the roster.
        this.groups = groups;
    }

    public String getJID() {
        return jid;
    }

    public String getName() {
        return name;
    }

    /**
     * Package-private: only classes in com.sun.im.xmpp can read the groups.
     */
    String[] getGroups() {
        return groups;
    }
}
