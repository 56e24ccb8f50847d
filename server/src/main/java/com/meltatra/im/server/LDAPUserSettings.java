/*
 * Stores each user's settings as LDAP attributes on the user's directory entry: properties,
 * presence access lists and three rosters (contacts, conferences, news). Every kind has a static
 * attribute and a "dynamic" counterpart. Reads merge the two, with non-empty dynamic values
 * overriding or extending static ones, while writes only replace the static attribute. Every write
 * goes through saveUserAttributes, which updates the in-memory principal and then sends REPLACE
 * modifications over a new admin-bound connection. Properties and ACL reads first re-fetch the
 * user from NMS.getRealm(), while roster reads use the object they are passed.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.HostPort;
import com.meltatra.im.util.StringUtility;
import com.sun.im.identity.util.Auth;
import com.sun.im.xmpp.RosterDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;

import org.xml.sax.SAXException;

public class LDAPUserSettings extends UserSettings {
    static final String PROPERTIES_ATTRIBUTE = "sunimuserproperties";
    public static final String DYNAMIC_PROPERTIES_ATTRIBUTE = "sunimproperties";

    static final String DEFAULTACL_ATTRIBUTE = "sunpresenceentitydefaultaccess";
    static final String ALLOWACL_ATTRIBUTE = "sunpresenceentityaccesspermitted";
    static final String DENYACL_ATTRIBUTE = "sunpresenceentityaccessdenied";
    static final String DYNAMIC_DEFAULTACL_ATTRIBUTE = "sunpresencedefaultaccess";
    static final String DYNAMIC_ALLOWACL_ATTRIBUTE = "sunpresenceaccesspermitted";
    static final String DYNAMIC_DENYACL_ATTRIBUTE = "sunpresenceaccessdenied";
    
    static final String ROSTER_ATTRIBUTE = "sunimuserroster";
    static final String CONFERENCE_ROSTER_ATTRIBUTE = "sunimuserconferenceroster";
    static final String NEWS_ROSTER_ATTRIBUTE = "sunimusernewsroster";

    static final String DYNAMIC_ROSTER_ATTRIBUTE = "sunimroster";
    static final String DYNAMIC_CONFERENCE_ROSTER_ATTRIBUTE = "sunimconferenceroster";
    static final String DYNAMIC_NEWS_ROSTER_ATTRIBUTE = "sunimnewsroster";
    
    static final String GROUP_MARKER = "g:";
    
    /**
     * Re-fetches the user by UID so the values come from the realm rather than the caller's copy.
     * Any failure is logged and yields null instead of an exception.
     */
    protected Properties getUserProperties(iIMUser u) {
        try {
            //refresh attributes
            iIMUser user = NMS.getRealm().getUser(((iIMPrincipal)u).getUID()).getiIMUser();
        
            return getMergedProperties (
                ((iIMPrincipal)user).getSingleStringValue(PROPERTIES_ATTRIBUTE),
                ((iIMPrincipal)user).getSingleStringValue(DYNAMIC_PROPERTIES_ATTRIBUTE));
        } catch (Exception e) {
            Log.out.printStackTrace(e);
            Log.out.error("[LDAPUserSettings] Failed to load properties for " + 
                ((iIMPrincipal)u).getUID() + " - " +  e.toString());
        }   
        return null;
    }
    
    /**
     * val must be non-null; its text is parsed as key=value lines by Properties.load.
     */
    private Properties getProperties(String val) throws Exception {
        Properties p = new Properties();
        p.load(new ByteArrayInputStream(val.getBytes()));
        return p;
    }
    
    /**
     * Dynamic keys override static ones, e.g. val "a=1\nb=2" and dval "b=3" give a=1, b=3. If both
     * are null the result is an empty Properties.
     */
    private Properties getMergedProperties (String val, String dval) throws Exception {        
        if (val == null) {
            if (dval != null)
                return getProperties(dval);
            else
                return new Properties();
        }
                
        Properties p = getProperties(val);
        if (dval == null)
            return p;
                   
        Properties dp = getProperties(dval);
        p.putAll(dp);
        return p;
    }
    
    /**
     * With merge false, newProps replaces the whole static attribute; with merge true the stored
     * properties are first combined with newProps through mergeProperties. Dynamic properties are
     * never written, so on the next read they still override what was saved here.
     */
    protected void saveUserProperties(Properties newProps, 
                                      iIMUser u,
                                      boolean merge)
        throws Exception {
            
        Properties p = newProps;
        if (merge) {
            p = mergeProperties(getUserProperties(u), newProps);
        }
        
        Log.out.debug("[LDAPUserSettings] saveUserProperties");
        
        Map m = new HashMap();
        Set v = new HashSet();
        
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Properties.store writes the display name and a timestamp as comment lines before the
        // escaped entries; the whole text becomes one attribute value.
        p.store(t, ((iIMPrincipal)u).getDisplayName());
        String sp = t.toString();        
        
        v.add(sp);
        m.put(PROPERTIES_ATTRIBUTE, v);
        
        // After the directory write, the value is also set on u and on a freshly fetched user
        // object so later reads through either see it.
        saveUserAttributes(m, u);
    
        ((iIMPrincipal)u).setAttribute(PROPERTIES_ATTRIBUTE, v);
        
        //refresh attributes
        iIMUser user = NMS.getRealm().getUser(((iIMPrincipal)u).getUID()).getiIMUser();
        
        ((iIMPrincipal)user).setAttribute(PROPERTIES_ATTRIBUTE, v);
    }    
    
    /**
     * Keys in m are attribute names with a Set of strings or a String as value. An optional "dn"
     * entry names the target entry, falling back to the principal's own "dn". An optional
     * "changableAttrs" Set limits which keys are sent to LDAP.
     */
    protected void saveUserAttributes(Map m, iIMUser u) 
        throws LDAPException {
        
        Set _changableAttrs = (Set) m.get("changableAttrs");        
        String userDN = (String) m.get("dn");
        
        if (userDN == null || userDN.equals("")) {
            String entryDN = ((iIMPrincipal)u).getSingleStringValue("dn");
            userDN = entryDN;    
        }
        
        Log.out.debug("[LDAPUserSettings] for " + ((iIMPrincipal)u).getUID() + " aka " + userDN);
        
        LDAPModificationSet mods = new LDAPModificationSet();
        for (Iterator i = m.keySet().iterator(); i.hasNext();) {
            String attr = (String) i.next();
            Object o = m.get(attr);
            
            //set in memory
            ((iIMPrincipal)u).setAttribute(attr, o);
            
            // Keys left out by changableAttrs have already been set in memory above but are not
            // written to the directory.
            if (_changableAttrs != null && !_changableAttrs.contains(attr))
                continue;
            
            LDAPAttribute changeAttr = new LDAPAttribute(attr);    
            if (o instanceof Set) {
                Set vals = (Set) o;
                if (vals != null && vals.size() > 0)
                    for (Iterator j = vals.iterator(); j.hasNext();) {
                        String val = (String) j.next();
                        changeAttr.addValue(val);
                    }
            } 
            else if (o instanceof String) {
                String val = (String) o;
                changeAttr.addValue(val);
            }

            // A REPLACE whose attribute has no values, such as an empty Set, removes the attribute
            // from the entry under LDAP modify semantics.
            mods.add(LDAPModification.REPLACE, changeAttr);              
        }

        // Each call opens its own connection and disconnects after the modify; errors from
        // disconnect are ignored.
        LDAPConnection ld = getLDAPConnection();
        ld.modify(userDN, mods);
        
        if(ld != null && ld.isConnected()) {
            try {
                ld.disconnect();
            } catch (LDAPException e) {
            }
        }        
    }
            
    private LDAPConnection getLDAPConnection() throws LDAPException {
        ServerConfig sc = ServerConfig.getServerConfig();
        String ldapServer = sc.getSetting("iim_ldap.host", "");
        // 389, the standard LDAP port, is passed to HostPort as the fallback port for the
        // configured host string.
        HostPort hp = new HostPort(ldapServer, 389);
        LDAPConnection ld = null;

        ld = new LDAPConnection();
        // The first argument selects LDAP protocol version 3, and the connection binds as the
        // admin DN.
        ld.connect(3, hp.getHostName() , hp.getPort() ,
                   Auth.getAdminDN(), Auth.getAdminPassword());
        
        return ld;
    }
        
    /**
     * The merged default attribute decides the mode. Allow (true, missing or empty) takes its
     * entries from the deny lists, otherwise they come from the allow lists. If re-fetching the
     * user fails, the passed object is used instead.
     */
    protected BooleanAccessControlList getPresenceACL(iIMUser u)
        throws IOException {

            BooleanAccessControlList l = new BooleanAccessControlList();

            //refresh attributes
            iIMUser user = null;
            try {
                user = NMS.getRealm().getUser(((iIMPrincipal)u).getUID()).getiIMUser();
            } catch (Exception e) {
                user = u;
            }
        
            //Default
            String val = getMergedAccess(((iIMPrincipal)user).getSingleStringValue(
                    DEFAULTACL_ATTRIBUTE),
                    ((iIMPrincipal)user).getSingleStringValue(DYNAMIC_DEFAULTACL_ATTRIBUTE));
            
            Set principals = null;
            // A missing or empty default counts as allow, so a user with no ACL attributes is
            // visible to everyone.
            if (val == null || val.equals("") || StringUtility.getBoolean(val)) {                
                //default to true
                Log.out.debug("getPresenceACL for " + ((iIMPrincipal)u).getUID() + " : default is true");
                l.setDefault(true);
                principals =
                    getMergedAccessList(((iIMPrincipal)user).getValueSet(DENYACL_ATTRIBUTE),
                                        ((iIMPrincipal)user).getValueSet(DYNAMIC_DENYACL_ATTRIBUTE));
                Log.out.debug("getPresenceACL for " + ((iIMPrincipal)u).getUID() + 
                    " : principals - " + principals);                
            } else {
                Log.out.debug("getPresenceACL for " + ((iIMPrincipal)u).getUID() + " : default is false");

                l.setDefault(false);

                principals =
                    getMergedAccessList(((iIMPrincipal)user).getValueSet(ALLOWACL_ATTRIBUTE),
                                        ((iIMPrincipal)user).getValueSet(DYNAMIC_ALLOWACL_ATTRIBUTE));

                Log.out.debug("getPresenceACL: principals - " + principals); 
            }
            
            // With no entries the ACL carries only its default.
            if (principals == null || principals.size() <= 0)
                return l;
            
            for (Iterator i = principals.iterator(); i.hasNext();) {
                try {
                    String uid = (String) i.next();
                    iIMPrincipal p;
                    //group member
                    if (uid.startsWith(GROUP_MARKER)) {
                        p = new iIMGroup(uid.substring(GROUP_MARKER.length()), null, null);
                        l.add(p);
                    } else if (uid.length() >0) {
                        p = new iIMUser(StringUtility.getLocalPartFromAddress(uid),
                                        StringUtility.getDomainFromAddress(uid, NMS.getName()),
                                        StringUtility.getLocalPartFromAddress(uid));
                        l.add(p);
                    }   
                } catch (Exception e) {
                    Log.out.error("[getPresenceACL] failed: " + e.getMessage());
                }        
            }        
            return l;    
    }
    
    /**
     * The dynamic value wins whenever it is non-empty, e.g. val "false" with dval "true" gives
     * "true", and with dval "" gives "false".
     */
    private String getMergedAccess(String val, String dval) {
        Log.out.debug("getMergedAccess " + val + " / " + dval);
        
        if (dval == null || dval.equals(""))
            return val;
        else
            return dval;    
    }
    
    /**
     * Returns the union of both sets, or whichever one is non-null; the result is null when both
     * are. The union is built by adding dval into val itself.
     */
    private Set getMergedAccessList(Set val, Set dval) {
        Log.out.debug("getMergedAccessList " + val + " / " + dval);
        if (val == null)
            return dval;
        else 
            if (dval == null)
                return val;
        val.addAll(dval);
        return val;
    }
            
    /**
     * Only the static attributes are written, and only the list matching the default mode is
     * replaced. For example, default true with entries {alice} writes deny={alice} and leaves the
     * stored allow list as it was.
     */
    protected void savePresenceACL(iIMUser user, 
                                   BooleanAccessControlList l)
        throws Exception {
        
        Map m = new HashMap();
        
        boolean defaultAccess = l.getDefault();
        
        Set u = new HashSet();
        u.add((defaultAccess ? "true" : "false"));
        ((iIMPrincipal)user).setAttribute(DEFAULTACL_ATTRIBUTE, u);
        
        m.put(DEFAULTACL_ATTRIBUTE, u);
        
        Set v = new HashSet();
        Enumeration enumeration = l.entries();
        while (enumeration.hasMoreElements()) {
            iIMPrincipal p = (iIMPrincipal) enumeration.nextElement();
            // Groups get the "g:" prefix so that getPresenceACL can tell them apart from users
            // when reading them back.
            if (p instanceof iIMGroup)
                v.add(GROUP_MARKER + p.getUID());
            else
                v.add(p.getUID());
        }
        
        // With default allow, the entries are stored as the deny list (an empty one removes it),
        // otherwise as the allow list.
        if (defaultAccess) {   
            m.put(DENYACL_ATTRIBUTE, v);
            ((iIMPrincipal)user).setAttribute(DENYACL_ATTRIBUTE, v);
        } else {
            m.put(ALLOWACL_ATTRIBUTE, v);
            ((iIMPrincipal)user).setAttribute(ALLOWACL_ATTRIBUTE, v);
        }

        saveUserAttributes(m, user);
    }
    
    /**
     * Unparseable XML is logged and read as an empty roster; the stored value changes only when a
     * later save writes this roster.
     */
    private RosterDocument getRoster(String xml) throws Exception {
        try {
            return new RosterDocument(xml);
        } catch (SAXException spe) {
            Log.out.printStackTrace(spe);
            Log.out.error("Removing corrupted roster value: " + xml);
            return new RosterDocument();
        }    
    }
    
    /**
     * Both null gives an empty roster; otherwise the dynamic roster is merged into the static one
     * through RosterDocument.merge.
     */
    private RosterDocument getMergedRoster(String val, String dval) throws Exception {
        Log.out.debug("getMergedRoster " + val + " / " + dval);
        
        if (val == null) {
            if (dval != null)
                return getRoster(dval);
            else
                return new RosterDocument();
        }
            
        RosterDocument roster = getRoster(val);
        if (dval == null)
            return roster;

        RosterDocument droster = getRoster(dval);
        roster.merge(droster);

        return roster;    
    }
    
    /**
     * Unlike properties and the ACL, rosters are read from the passed user object without
     * re-fetching it from the realm.
     */
    protected RosterDocument getRoster(iIMUser user) throws Exception {
        return getMergedRoster(
            ((iIMPrincipal)user).getSingleStringValue(ROSTER_ATTRIBUTE),
            ((iIMPrincipal)user).getSingleStringValue(DYNAMIC_ROSTER_ATTRIBUTE));
    }
    
    protected void saveRoster(iIMUser user, RosterDocument roster)
        throws Exception {


        Map m = new HashMap();
        // The roster is stored as its XML string in the static attribute only, so dynamic entries
        // are merged in again on the next read.
        m.put(ROSTER_ATTRIBUTE, roster.toString());
        saveUserAttributes(m, user);
    }
    
    // Conference Roster management
    protected RosterDocument getConferenceRoster(iIMUser user) throws Exception {
        return getMergedRoster(
            ((iIMPrincipal)user).getSingleStringValue(CONFERENCE_ROSTER_ATTRIBUTE),
            ((iIMPrincipal)user).getSingleStringValue(DYNAMIC_CONFERENCE_ROSTER_ATTRIBUTE));
    }
    
    protected void saveConferenceRoster(iIMUser user, RosterDocument roster)
        throws Exception {        

        Map m = new HashMap();
        m.put(CONFERENCE_ROSTER_ATTRIBUTE, roster.toString());
        saveUserAttributes(m, user);        
    }
    
    protected RosterDocument getNewsRoster(iIMUser user) throws Exception {
        return getMergedRoster(
            ((iIMPrincipal)user).getSingleStringValue(NEWS_ROSTER_ATTRIBUTE), 
            ((iIMPrincipal)user).getSingleStringValue(DYNAMIC_NEWS_ROSTER_ATTRIBUTE));        
    }
    
    protected void saveNewsRoster(iIMUser user, RosterDocument roster)
        throws Exception { 
        
        Map m = new HashMap();
        m.put(NEWS_ROSTER_ATTRIBUTE, roster.toString());
        saveUserAttributes(m, user);           
    }

}
