package com.meltatra.im.server;

import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.util.StringUtility;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A server side representation of {@link iIMGroup}.
 */
public class NMSGroup implements Serializable {

    static final long serialVersionUID =-3443525777748932085L;

    /** The group this NMS Group is based on */
    private iIMGroup nlg;
    private Realm realm;
    private String[] users = new String[0];
    /** Array of members in the group returned by getMembers() */
    private iIMPrincipal[] principals = new iIMPrincipal[0];
    /** Hash table maintaining the group's member list */
    private Hashtable userHT = new Hashtable();
    /** When the hash changes, the principals[] array needs to be updated */
    private boolean updateArray = false;

    public NMSGroup( iIMGroup nlg) {
        this.nlg = nlg;
        // Uses the server's default realm.
        this.realm = NMS.getRealm();
    }

    public NMSGroup( iIMGroup nlg, Realm realm) {
        this.nlg = nlg;
        this.realm = realm;
    }

    /**
     * The order follows Hashtable enumeration, not insertion order.
     */
    private void updateRetArray() {
        principals = new iIMPrincipal[userHT.size()];
        Enumeration e = userHT.elements();
        int i=0;
        while(e.hasMoreElements())
            principals[i++] = (iIMPrincipal)e.nextElement();
        updateArray = false;
    }

    /**
     * Is the given user a member of the group?
     *
     * For dynamic groups this runs a realm search.
     */
    public synchronized boolean hasMember(iIMPrincipal p) throws RealmException {
        // nlg must also be an iIMPrincipal, or these casts throw ClassCastException.
        Log.out.debug("searching for "+p.getUID()+
            " in "+((iIMPrincipal)nlg).getUID());
        // Dynamic groups match by searching the realm with the local part of the UID. Any hit
        // counts as membership.
        if ( nlg.isDynamic()) {
            String uid = StringUtility.getLocalPartFromAddress(p.getUID());
            UserSearchReply reply = realm._search( nlg.getScope(), uid, true, nlg.getFilter());
            return ( reply.getPrincipals().length > 0);
        }
        // Static members are keyed by lower-cased UID, so lookups ignore case.
        return userHT.containsKey(p.getUID().toLowerCase());
    }

    /**
     * Return a list of the users who are members of this group.
     *
     * For dynamic groups this does a search each time, that is pretty expensive.
     */
    public synchronized iIMPrincipal[] getMembers() throws RealmException {
        if ( nlg.isDynamic()) {
            Log.out.debug("searching members for "+((iIMPrincipal)nlg).getUID());
            UserSearchReply reply = realm._search( nlg.getFilter(), nlg.getScope());
            return reply.getPrincipals();
        }
        Log.out.debug("getting members for "+((iIMPrincipal)nlg).getUID());
        // The array is rebuilt only on the first read after a change. Callers receive the cached
        // array itself.
        if (updateArray) updateRetArray();
        return principals;
            }

    /**
     * Add the user to the group
     */
    public synchronized void addMember(iIMPrincipal p) {
        try {
            String uid = p.getUID().toLowerCase();
            // Adding an existing member leaves the group unchanged; for a dynamic group this check
            // is a realm search.
            if (hasMember(p)) return;
            userHT.put(uid, p);
            updateArray=true;
            Log.out.debug("NMSGroup: added "+uid+" to "+
                ((iIMPrincipal)nlg).getUID());
        } catch (Exception e) {
        }
    }

    public synchronized void removeMember(String uid) {
        userHT.remove(uid.toLowerCase());
        // Marks the array stale even when uid was not a member.
        updateArray=true;
    }

    public iIMGroup getiIMGroup() {
        return nlg;
    }

    public String toString() {
        return ((iIMPrincipal)nlg).toString();
    }

}
