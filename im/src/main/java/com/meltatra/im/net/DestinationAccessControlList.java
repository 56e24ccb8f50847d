/*
 * Holds an ordered list of principal/access pairs plus a default access level, and answers access
 * queries against it. Entries live in a Vector in insertion order. add, remove and the
 * one-argument getAccess locate entries through findEntry, which matches a user only against user
 * entries and a group only against group entries, by UID. Both getAccess methods fall back to the
 * default when nothing matches. The realm-aware variant also lets a user take the level of a group
 * entry the realm says it belongs to.
 */
package com.meltatra.im.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

public class DestinationAccessControlList  implements Serializable{
 	static final long serialVersionUID = 8496595709808651411L;
    public static final int NONE = 1;
    public static final int READ = 2;
    /**
     * LISTEN, SPEAK, VIEW and FULL are aliases, so their values cannot be told apart from READ,
     * WRITE and MANAGE.
     */
    public static final int LISTEN = READ;
    public static final int WRITE = 6;
    public static final int SPEAK = WRITE;
    public static final int VIEW = WRITE;
    public static final int MANAGE = 14;
	public static final int FULL = MANAGE;

    class Entry implements Serializable{
        iIMPrincipal p;
        int access;

        Entry (iIMPrincipal _p, int _access) {
            p = _p;
            access = _access;            
        }
    }
    
    class EntryEnum implements Enumeration {
        Enumeration e;
        public EntryEnum () {
            // Enumerates a clone of the list, so entries added or removed after entries() is
            // called do not show up in an enumeration already handed out.
            e = ((Vector) v.clone()).elements();
        }
        
        public boolean hasMoreElements() {
            return e.hasMoreElements();
        }
        
        public Object nextElement() {
            Entry entry = (Entry) e.nextElement();
            return entry.p;
        }
    }

    private Vector v = new Vector();
    /**
     * Returned by both getAccess methods when no entry matches; starts as NONE.
     */
    private int defaultAccess = NONE;

    public void setDefault (int access) {
        defaultAccess = access;
    }

	public int getDefault() {
		return defaultAccess;
	}
    /**
     * @return Enumeration of the principals in the access control list
     */
    public Enumeration entries() {
        return new EntryEnum();
    }
    
    private Entry findEntry (iIMPrincipal p) {  
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            Entry entry = (Entry) e.nextElement();
            iIMPrincipal t = entry.p;
            // A principal that is neither a user nor a group never matches, so findEntry returns
            // null for it and add appends a new entry on every call.
            if (p instanceof iIMUser) {
                if (t instanceof iIMUser) {
                    if (p.getUID().equals(t.getUID()))
                        return entry;
                }
            }
            else if (p instanceof iIMGroup) {
                if (t instanceof iIMGroup){
                     if (p.getUID().equals(t.getUID()))
                        return entry;
                 }
            }
        }
        return null;
    }
    
    private Collection getGroups() {
        ArrayList list = new ArrayList();
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            Entry entry = (Entry) e.nextElement();
            iIMPrincipal t = entry.p;
            if (t instanceof iIMGroup) {
                list.add(t);
            }
        }
        return list;
    }
    /**
     * Add a principal and access level to this list, unless it already has an entry
     */
    public void add (iIMPrincipal p, int access) {
        // An existing entry is left unchanged, so calling add again with a different level does
        // not update it; remove the entry first to change its level.
        Entry e = findEntry(p);
        if (e == null) {
            v.addElement(new Entry(p, access));
        }
    }

    /**
     * Remove the entry for this principal
     */
    public void remove (iIMPrincipal p) {
        Entry e = findEntry(p);
        if (e != null)
            v.removeElement(e);
    }
	
	/**
	* Remove all the entries for this list.
	*/
	public void removeAll() {
		v.removeAllElements();
	}

    /**
     * @return The access for this principal
     */
    public int getAccess (iIMPrincipal p) {
        Entry e = findEntry(p);
        if (e == null)
            return defaultAccess;
        else
            return e.access;
    }
    /**
     * @return The access for this principal, also matching groups the user belongs to
     */
    public int getAccess (iIMPrincipal p, iIMRealm r) {  
        // The first matching entry in insertion order wins. If a group entry at READ was added
        // before the user's own entry at MANAGE, a member of that group gets READ. The realm is
        // asked about group membership only for user principals.
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            Entry entry = (Entry) e.nextElement();
            iIMPrincipal t = entry.p;
            if (p instanceof iIMUser) {
                if (t instanceof iIMUser) {
                    if (p.getUID().equals(t.getUID()))
                        return entry.access;  // found the entry who is the user.
                 }
                if (t instanceof iIMGroup) {
                   	if (r.isMemberOfGroup(p, (iIMGroup)t))
                        return entry.access;  // found the entry because the principal passed to getaccess is a group member.
                }
            }
            else if (p instanceof iIMGroup) {
                if (t instanceof iIMGroup){
                     if (p.getUID().equals(t.getUID()))
                        return entry.access;
                 }
            }
        }
        return defaultAccess;
     
    }
     
    

	
}
