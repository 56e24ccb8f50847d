/*
 * Keeps each user's saved subscriptions to rooms and topics as roster documents, read and written
 * through the shared UserSettings store. Subscribing or unsubscribing loads the conference or news
 * roster, edits the item keyed by the destination's full name and saves the whole roster back.
 * Listing subscriptions turns each roster item into a live room or topic. Rooms in the user's own
 * domain come from the local room storage; others are requested from the room's server. Room items
 * that resolve to nothing are pruned from the saved roster. migrate moves old per-property topic
 * subscriptions into the news roster, guarded by a version key so it runs once per property set.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.Command;
import com.meltatra.im.net.CommandData;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.StringUtility;
import com.sun.im.xmpp.RosterDocument;
import com.sun.im.xmpp.RosterItem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public final class RosterManager {

    private static Hashtable _uid2roster = new Hashtable();
    private static Hashtable _uid2croster = new Hashtable();
    private static Hashtable _uid2nroster = new Hashtable();

    /**
     * Every roster load and save in this class goes through this settings store.
     */
    static UserSettings us = UserSettings.get();
    private static Settings settings = Settings.getSettings();

    /**
     * Drops the destination's item from the roster of its kind and saves it. A destination that is
     * neither a room nor a topic leaves every roster untouched. Load and save errors propagate to
     * the caller.
     */
    protected static void removeSubscription(Destination d, iIMUser u) throws Exception {
        RosterDocument roster = null;
        if (d instanceof Room) {
           roster = getConferenceRoster(u);
           roster.removeItem(d.getFQName());
           us.saveConferenceRoster(u, roster);
        } else if (d instanceof Topic) {
           roster = getNewsRoster(u);
           roster.removeItem(d.getFQName());
           us.saveNewsRoster(u, roster);
        }
    }

    /**
     * Builds an item with the destination's full name as JID and its short name as display name,
     * passes it to updateRoster and saves the whole roster.
     */
    protected static void addSubscription(Destination d, iIMUser u) throws Exception {
        RosterDocument roster = null;
        RosterItem item;
        if (d instanceof Room) {
           roster = getConferenceRoster(u);
           item = new RosterItem(d.getFQName(), d.getName(), null);
           roster.updateRoster(item);
           us.saveConferenceRoster(u, roster);
        } else if (d instanceof Topic) {
           roster = getNewsRoster(u);
           item = new RosterItem(d.getFQName(), d.getName(), null);
           roster.updateRoster(item);
           us.saveNewsRoster(u, roster);
        }
    }

    /**
     * Loads under the user object's lock and substitutes an empty roster when none is stored, so
     * callers never receive null. The lock covers only the load, not later edits or saves.
     */
    private  static RosterDocument getRoster(iIMUser u) throws Exception {
        RosterDocument roster = null;
        synchronized(u){
           roster = us.getRoster(u);
           if (roster == null) {
                roster = new RosterDocument();
           }
        }
        return roster;

    }

    private  static RosterDocument getConferenceRoster(iIMUser u)throws Exception {
        RosterDocument roster = null;
        synchronized(u){
            roster = us.getConferenceRoster(u);
            if (roster == null) {
                 roster = new RosterDocument();
            }
        }
        return roster;
    }

    private  static RosterDocument getNewsRoster(iIMUser u) throws Exception{
        RosterDocument roster = null;
        synchronized(u){
            roster = us.getNewsRoster(u);
            if (roster == null) {
                roster = new RosterDocument();
            }
        }
        return roster;
    }

    private static synchronized void releaseRoster(String uid) {
        _uid2roster.remove(uid);
    }

    /**
     * Returns the rooms behind the user's conference roster, or null when the roster is empty,
     * nothing resolves, or any step throws (logged). Example: with four items (a local room that
     * exists, a local room that is gone, and a remote one whose server replies with two rooms),
     * the result holds three rooms, and the gone item is removed and the roster saved.
     */
    protected static Room[] getSubscribedRooms(iIMUser u,NMSConnection nmsConnection) {
       
        try{            
            LinkedList l = new LinkedList();
            RosterDocument roster = getConferenceRoster(u);
            _uid2croster.remove(((iIMPrincipal)u).getUID());
            
            if (roster != null && roster.size() != 0) {
                List staleRosterItems = new ArrayList();
                Iterator i = roster.getItems().iterator();
                while(i.hasNext()) {
                    RosterItem ri = (RosterItem) i.next();
                    String roomDomain = StringUtility.getDomainFromAddress(ri.getJID(),NMS.getName());
                    String userDomain = ((iIMPrincipal)u).getServer();                    
                    // A room in the user's domain is looked up locally. Otherwise it is fetched
                    // remotely only when the user belongs to this server; items matching neither
                    // branch are neither returned nor pruned.
                    if( userDomain.equalsIgnoreCase(roomDomain)) {                        
                        RoomStorage rs = RoomStorage.get(ri.getJID());
                        if (rs != null) {
                            l.add(rs.getRoom());
                        } else {
                            staleRosterItems.add(ri);                            
                        }
                    } else if (userDomain.equalsIgnoreCase(NMS.getName())) {
                        // Asks the room's server for rooms matching the item name at READ access;
                        // a null or empty reply marks the item stale.
                        CommandData cd = Command.create(Command.GETROOMS, roomDomain, ri.getName(), new Integer(DestinationAccessControlList.READ));
                        CommandData rep = nmsConnection.forwardToServer(roomDomain, cd);
                        Room[] r = (Room[])Command.getReplyArg1(rep);
                        if ((r == null) || (r.length <= 0)) {
                            staleRosterItems.add(ri);
                        } else {
                            for (int j=0; j < r.length; j++) {
                                l.add(r[j]);
                            }
                        }                            
                    }                    
                }
                // Returning here when nothing resolved skips the pruning below, so stale items
                // stay in the saved roster in that case.
                if (l.size() == 0) {
                    return null;
                }
                Room[] ra = new Room[l.size()];
                int n=0;
                Iterator roomIter = l.iterator();
                while(roomIter.hasNext()) {
                    ra[n++] = (Room) roomIter.next();
                }
                
                // Stale items are removed only after the result array is built, and the roster is
                // written only when at least one was removed.
                Iterator staleIter =  staleRosterItems.iterator();
                while(staleIter.hasNext()) {
                    RosterItem ritem = (RosterItem) staleIter.next();
                    roster.removeItem(ritem.getJID());                    
                }
                if (staleRosterItems.size() > 0) {
                    us.saveConferenceRoster(u, roster);
                }                                
                return ra;
            }else{
                 return null;
                
            }
        }
        catch(Exception e){
            Log.out.printStackTrace(e);
            Log.out.error("[RosterManager] failed to get rooms: "+ e.toString());
            return null;
        }
                
    }

    /**
     * Resolves each news roster item through Storage.get by its JID. Unlike rooms, items with no
     * live topic are skipped but never pruned. Returns null on an empty roster, no match or an
     * error.
     */
    protected static Topic[] getSubscribedTopics(iIMUser u) {
        try{
            LinkedList l = new LinkedList();
            RosterDocument roster = getNewsRoster(u);
            if (roster != null && roster.size() != 0) {
                Iterator i = roster.getItems().iterator();
                while(i.hasNext()) {
                    RosterItem ri = (RosterItem) i.next();
                    Storage ts = Storage.get(ri.getJID());
                    if (ts != null) {
                            l.add(ts.getTopic());
                    }
                }
                if (l.size() == 0)
                    return null;
                Topic[] ta = new Topic[l.size()];
                int n=0;
                Iterator topicIter = l.iterator();
                while(topicIter.hasNext()) {
                    ta[n++] = (Topic) topicIter.next();
                }
                return ta;
             }else{
                 return null;

            }
        }
        catch(Exception e){
            Log.out.printStackTrace(e);
            Log.out.error("[RosterManager] failed to get topics: "+ e.toString());
            return null;

        }

    }

    /**
     * Prefix of old property keys, each holding one topic id.
     */
    private static final String ID_TOPIC_DESCRIPTOR = "topic.sub.";
    /**
     * Its presence marks a property set as already migrated.
     */
    private static final String ID_VERSION = "version";
    /**
     * Converts old topic subscription properties to the roster
     * XML format
     * @param u user
     * @param props user properties
     */
    public static final Properties migrate(iIMUser u, Properties props) {
        // Null input and already migrated properties come back unchanged.
        if (props == null) return props;
        if (props.getProperty(ID_VERSION) != null)
            return props;
        // Keys are enumerated from a clone so that removing matching keys from the original does
        // not disturb the enumeration.
        Properties p = (Properties)props.clone();
        // topics only
        try {
            RosterDocument roster = getNewsRoster(u);
           Enumeration e = p.keys();
           while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                if (key.startsWith(ID_TOPIC_DESCRIPTOR)) {
                    String id = p.getProperty(key);
                    // Each old topic id becomes an item using the id both as JID and as name.
                    roster.updateRoster(new RosterItem(id, id, null));
                    props.remove(key);
                }
            }            
            us.saveNewsRoster(u, roster);
            props.put(ID_VERSION, "1.1");
            return props;
        } catch (Exception e) {
            // If loading or saving fails, props come back with the topic keys removed so far and
            // no version key.
            Log.out.error("[RosterManager] failed to properties for " + ((iIMPrincipal)u).getUID() + " - "+e.toString());
            Log.out.printStackTrace(e);            
            return props;
        }        
    }
}
