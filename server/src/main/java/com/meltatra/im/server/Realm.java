/*
 * Base for the server's realms, with a static registry that creates each realm by class name on
 * first use. Each instance caches NMSUser and NMSGroup wrappers around the iIMUser and iIMGroup
 * objects a subclass supplies through its underscore-prefixed methods. The public auth, getUser,
 * getGroup and search methods add domain handling and caching, then call the matching abstract
 * method. Cached wrappers are reused: a fresh lookup replaces the iIMUser inside the existing
 * NMSUser, so anyone holding it sees the new data. resync drops only the group cache.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMRealm;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.util.Enumeration;
import java.util.Hashtable;

//represents a security domain in a NMS or middle-tier
public abstract class Realm implements iIMRealm {
    
    SafeResourceBundle res = new SafeResourceBundle("com.meltatra.im.server.NMSBundle");
    
    /**
     * Registry of live realms keyed by the class name given to get; it is read and changed only
     * inside the synchronized get and reset.
     */
    private static Hashtable realms = new Hashtable();
    
    public Realm() throws RealmException {
    }
    
    public abstract void stop();
    
    public abstract  iIMUser _getiIMUser(iIMPrincipal principal, String uid) throws RealmException;
    
    public abstract  iIMUser _getiIMUser(String searchBase, String uid) throws RealmException;
    
    public abstract  iIMGroup _getiIMGroup(iIMPrincipal principal, String uid) throws RealmException;
    
    public abstract NMSGroup _getNMSGroup(iIMPrincipal principal, iIMGroup nlg) throws RealmException;
    
    public abstract UserSearchReply _search(iIMPrincipal principal, String pattern, boolean byid, String filter) throws RealmException;
    
    public abstract UserSearchReply _search(String base, String pattern, boolean byid, String filter) throws RealmException;
    
    public abstract UserSearchReply _search(String filter, String base) throws RealmException;
    
    /**
     * The user cache is keyed by lower-cased UID, the group cache by the iIMGroup object itself;
     * only resync clears the group cache.
     */
    private Hashtable nmsUsersHT = new Hashtable();
    private Hashtable nmsGroupsHT = new Hashtable();
    
    
    //need to flush all caches!! In this case, list of member
    // is stored in NMSGroup objects..
    
    
    private iIMGroup [] nlga;
    
    public abstract iIMUser _auth(String name, String possiblePass) throws RealmException;
    
    /**
     * Dropping the group cache makes the next getGroup ask the subclass again; cached users are
     * kept, and only refreshUser or getUser with refresh reloads them.
     */
    public void resync() {
        nlga = null; //be lazy
        nmsGroupsHT.clear();
    }
    
    /**
     * A null from _auth gives null here; on success an NMSUser already cached under the UID is
     * reused with its iIMUser replaced, otherwise a new one is created and cached.
     */
    public NMSUser auth(String uid, String pass) throws RealmException{
        
        NMSUser nmsu=null;
        
        iIMUser u = _auth(uid, pass);
        
        if (u != null) {
            nmsu = getFromNMSUserCache(u.getUID());
            if (nmsu == null)
                nmsu = new NMSUser(u);
            else
                nmsu.setiIMUser(u);
            addToNMSUserCache(u.getUID(), nmsu);
        }
        return nmsu;
    }
    
    
    public NMSUser getUser(iIMPrincipal principal, String uid) throws RealmException {
        return getUser(principal, uid, false);
    }
    
    public String getSearchBase() {
        return null;
    }
    
    public NMSUser refreshUser(iIMPrincipal principal, String uid) throws RealmException {
        return getUser(principal, uid, true);
    }
    
    /**
     * The principal's server is appended to uid as its domain before the cache lookup. A cached
     * entry is used unless refresh is set; otherwise the subclass is asked, and a null answer
     * becomes a RealmException.
     */
    private NMSUser getUser(iIMPrincipal principal, String uid, boolean refresh) throws RealmException {
        
        uid = StringUtility.appendDomainToAddress(uid,  principal.getServer());
        Log.out.debug("[Realm] getUser: " + uid);
        iIMUser nlu=null;
        NMSUser nmsu = getFromNMSUserCache(uid);
        if (!refresh && nmsu != null) nlu = nmsu.getiIMUser();
        
        if (nlu == null) {
            nlu = _getiIMUser(principal, uid);
            if (nlu == null) throw new RealmException("User " + uid + " does not exist.");
        }
        if (nmsu == null) {
            nmsu = new NMSUser(nlu);
            addToNMSUserCache(nlu.getUID(), nmsu);
        } else {
            Log.out.debug("[Realm] found user in cache: " + uid);
            nmsu.setiIMUser(nlu);
        }
        
        return nmsu;
    }
    public NMSUser getUser(String uid) throws RealmException {
        return getUser(uid, false);
    }
    /**
     * Works like the principal form, but takes the server's own name as the default domain and
     * asks the subclass with the search base for that domain, which this class gives as null.
     */
    public NMSUser getUser(String uid, boolean refresh) throws RealmException {
        
        uid = StringUtility.appendDomainToAddress(uid,  NMS.getName());
        String domain = StringUtility.getDomainFromAddress(uid, NMS.getName());
        
        Log.out.debug("[Realm] getUser (default search base): " + uid);
        iIMUser nlu=null;
        NMSUser nmsu = getFromNMSUserCache(uid);
        if (!refresh && nmsu != null) nlu = nmsu.getiIMUser();
        
        if (nlu == null) {
            nlu = _getiIMUser(getSearchBase(domain), uid);
            if (nlu == null) throw new RealmException("User " + uid + " does not exist.");
        }
        if (nmsu == null) {
            nmsu = new NMSUser(nlu);
            addToNMSUserCache(nlu.getUID(), nmsu);
        } else {
            nmsu.setiIMUser(nlu);
            Log.out.debug("[Realm] found user in cache: " + uid);
        }
            
        return nmsu;
    }
    
    /**
     * Only the local part of uid reaches the subclass; a null iIMGroup gives null here, while a
     * subclass may instead throw for an unknown group.
     */
    public NMSGroup getGroup(iIMPrincipal principal, String uid) throws RealmException {
        uid = StringUtility.getLocalPartFromAddress(uid);
        
        iIMGroup nlg = _getiIMGroup(principal, uid);
        NMSGroup nmsg = null;
        if (nlg != null) {
            nmsg = getFromNMSGroupCache(nlg);
            if (nmsg == null) {
                nmsg = _getNMSGroup(principal, nlg);
                addToNMSGroupCache(nlg, nmsg);
            }
        }
        return nmsg;
    }
    
    /**
     * Lower-casing here and in addToNMSUserCache makes user cache lookups case-insensitive.
     */
    private NMSUser  getFromNMSUserCache(String name) {
        return (NMSUser)nmsUsersHT.get(name.toLowerCase());
    }
    
    private void addToNMSUserCache(String name, NMSUser nmsu) {
        nmsUsersHT.put(name.toLowerCase(), nmsu);
    }
    private void removeFromNMSUserCache(String name) {
        nmsUsersHT.remove(name.toLowerCase());
    }
    private NMSGroup  getFromNMSGroupCache(iIMGroup g) {
        return (NMSGroup)nmsGroupsHT.get(g);
    }
    
    private void addToNMSGroupCache(iIMGroup nlg, NMSGroup nmsg) {
        nmsGroupsHT.put(nlg, nmsg);
    }
    private void removeFromNMSGroupCache(iIMGroup nlg) {
        nmsGroupsHT.remove(nlg);
    }
    
    
    public UserSearchReply search(iIMPrincipal principal, String pattern, boolean byid, String filter) throws RealmException {
        return _search(principal, pattern, byid, filter);
    }
    
    public UserSearchReply search(String base, String pattern, boolean byid, String filter) throws RealmException {
        return _search(base, pattern, byid, filter);
    }
    public String getSearchBase(String uid, String password) throws RealmException {
        return null;
    }
    public  String getSearchBase(String domainName) throws RealmException {
        return null;
    }
    
    public  String getDomainName(String searchBase) throws RealmException {
        return null;
    }
    
    public  String getDomainName(String uid, String password) throws RealmException {
        return null;
    }
    
    public abstract String getSearchBase(iIMPrincipal u) throws RealmException;
    
    /**
     * Creates the realm by reflection through its no-argument constructor on the first request and
     * returns the same instance afterwards. Any failure, such as an unknown class or a constructor
     * exception, is logged and gives null with nothing stored, so the next call tries again.
     */
    public static synchronized Realm get(String realmName) {
        try {
            Realm r = (Realm)realms.get(realmName);
            if (r == null) {
                Log.out.debug("Creating realm for first time " + realmName);
                Class c = Class.forName(realmName);
                r =  (Realm)(c.newInstance());
                realms.put(realmName, r);
            }
            return r;
        } catch (Exception e) {
            Log.out.error("Error creating realm " + realmName + ":" + e.toString());
            Log.out.printStackTrace(e);
            return null;
        }
    }
    
    /**
     * Stops every registered realm, then empties the registry so the next get builds fresh
     * instances.
     */
    public static synchronized void reset() {
        String s;
        Realm r;
        for (Enumeration e=realms.keys(); e.hasMoreElements();) {
            s = (String)e.nextElement();
            r = (Realm)realms.get(s);
            r.stop();
        }
        realms.clear();
    }
    
    
    /**
     * The group itself is passed as the principal for the lookup; any exception, including one for
     * an unknown group, is logged and reported as not a member.
     */
    public boolean isMemberOfGroup(iIMPrincipal p, iIMGroup g) {
        try {
            
            NMSGroup nmsg = this.getGroup(g, g.getUID());
            if (nmsg != null) {
                if (nmsg.hasMember(p)) return true;
            }
            return false;
        } catch (Exception e) {
            Log.out.warning("isMemberOfGroup(" + p.getUID() + ", " + g.getUID() + " : " + e.toString());
            return false;
        }
    }    
    
}
