/*
 * Abstract store for each user's properties, presence ACL and contact, conference and news
 * rosters, with get choosing the backend. The first get call creates an LDAP-backed or file-backed
 * subclass according to NMS.getPropStore, and that instance is returned from then on.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.iIMUser;
import com.sun.im.xmpp.RosterDocument;

import java.util.Enumeration;
import java.util.Properties;

public abstract class UserSettings
{
    static UserSettings s;
    
    /**
     * Chosen once: later changes to the property store setting are not picked up while s is set.
     */
    public static UserSettings get() {
        if (s == null) {
            // property store 1 selects LDAP storage
            if (NMS.getPropStore() == 1) {
                s = new LDAPUserSettings();
            } else {
                s = new FileUserSettings();
            }
        }
        return s;
    }
    
    /**
     * Copies every entry of mod into orig, overwriting equal keys, and returns orig itself; orig
     * {a=1, b=2} with mod {b=3} becomes {a=1, b=3}, and entries only in orig remain.
     */
    Properties mergeProperties(Properties orig, Properties mod) {
        Enumeration e = mod.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = mod.get(key);
            orig.put(key, value);
        }
        return orig;
    }
    
    protected abstract Properties getUserProperties(iIMUser u) 
        throws Exception;
    protected abstract void saveUserProperties(Properties p, 
                                               iIMUser u, 
                                               boolean merge) 
        throws Exception;
    protected abstract BooleanAccessControlList getPresenceACL(iIMUser u) 
        throws Exception;
    protected abstract void savePresenceACL(iIMUser u, 
                                            BooleanAccessControlList acl) 
        throws Exception;
    protected abstract RosterDocument getRoster(iIMUser u) 
	throws Exception;
    protected abstract void saveRoster(iIMUser u, RosterDocument roster) 
	throws Exception;
    protected abstract RosterDocument getConferenceRoster(iIMUser u) 
	throws Exception;
    protected abstract void saveConferenceRoster(iIMUser u, 
                                                 RosterDocument roster) 
	throws Exception;
    protected abstract RosterDocument getNewsRoster(iIMUser u) 
	throws Exception;
    protected abstract void saveNewsRoster(iIMUser u, 
                                           RosterDocument roster) 
	throws Exception; 
}
