package com.meltatra.im.server;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.sun.im.provider.AccessControlList;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A frontend to Storage class, this class adds ACLs for tracking Archive
 * settings and participants in a Room.  The listeners are participants
 * who have joined and receiving messages from this room.
 *
 */
public class RoomStorage {
    /**
     * Registry of all room storages, keyed by lower-cased fully qualified name so lookups ignore
     * case; every static get and remove lower-cases before touching it.
     */
    private static Hashtable storages = new Hashtable();
    protected Vector listeners = new Vector();
    private Room _room;
    private Object context = null;
    private boolean tempRoom;
    /**
     * Created only for temporary rooms; null otherwise, so archive changes and archive cleanup are
     * skipped for persistent rooms.
     */
    private AccessControlListImpl archiveAcl;

    /**
     * for compatibility with Storage, the key is not used in this class
     */
    public void setContext(String key, Object o) {
        // The key is ignored; one context slot is shared by all keys.
        context = o;
    }
    public Object getContext(String key) {
        return context;
    }

    /**
     * Per-member record in _participants, keyed by uid. Access is compared against 2 when relaying
     * messages, and a missing record reads as access 0.
     */
    class Participant {
        String note;
        String uid;
        int access;
        Participant(String uid, String note, int access) {
            this.note = note;
            this.uid = uid;
            this.access = access;
        }
    }
    private Hashtable _participants = new Hashtable();
    /**
     * Returns null rather than the existing instance when a room with the same case-insensitive
     * name is registered; the chat room counter only goes up for a new entry.
     */
    public static RoomStorage create(Room r, boolean temp) {
        Log.out.debug("PERF|BEGIN   RoomStorage.create "+r.getUID());
        RoomStorage s;
        String lcase = ((Destination)r).getFQName().toLowerCase();
        s = (RoomStorage)storages.get(lcase);
        if (s == null) {
            s = new RoomStorage(r,temp);
            storages.put(lcase, s);
            Counters.increment(Counters.CNT_CHAT_ROOMS);
            return s;
        } else {
            Log.out.warning("RoomStorage.create: "+r.getUID()+" already exisits.");
            s = null;
        }
        Log.out.debug("PERF|END   RoomStorage.create "+r.getUID());
        return s;
    }
    public static RoomStorage get(String fqName) {
        return (RoomStorage)storages.get(fqName.toLowerCase());
    }
    public static RoomStorage get(Room r) {
        return get(((Destination)r).getFQName());
    }
    public static boolean remove(String fqName) {
        Object o = storages.remove(fqName.toLowerCase());
        if(o != null) {
                    Counters.decrement(Counters.CNT_CHAT_ROOMS);
        }
        return o != null;
    }
    public static boolean remove(Room r) {
        return remove(((Destination)r).getFQName());
    }
    public static void removeAll() {
        storages.clear();
    }
    private RoomStorage(Room r, boolean temp) {
        _room = r;
        tempRoom = temp;
        if (temp) {
            archiveAcl = new AccessControlListImpl(DestinationAccessControlList.NONE);
        }
    }
    public String getName() { return ((Destination)_room).getFQName(); }
    public boolean isTempRoom() {
         return tempRoom;
    }
    public Room getRoom() { return _room; }
    public void addMessage(RoomMsg m, RoomUser ru) {
        fireMessageAdded(m, ru);
    }

    protected void setArchive(iIMPrincipal p, boolean enable) {
        if (archiveAcl == null) return;
        if (enable) {
            Log.out.debug("ROOM "+_room.getUID()+" Archive enabled for "+p.getUID());
            archiveAcl.addPrincipal(p, DestinationAccessControlList.READ);
        } else {
            archiveAcl.removePrincipal(p);
            Log.out.debug("ROOM "+_room.getUID()+" Archive disabled for "+p.getUID());
        }
    }
    /**
     * Null for non-temporary rooms.
     */
    protected AccessControlList getAccessControlList() {
        return archiveAcl;
    }
    /**
     * Add user to this room
     * @param ru User listener
     * @param serverConnection whether testing for adding new
     *        server connection.  When adding a new server connection,
     *        send the user added of new user to the old users.
     */
    public synchronized void addUser(RoomUser ru, boolean serverConnection, String note, int access) {
        // A repeat call for a listener already present does not add it twice, but still notifies
        // the others and overwrites the participant's note and access.
        Log.out.debug("PERF|BEGIN RoomStorage.addUser "+_room.getUID());
        boolean newParticipant=true;
        if (listeners.contains(ru)) {
            newParticipant = false;
        }
        //add user to listener list if it's a new participant
        if (newParticipant) {
            listeners.addElement(ru);
            Log.out.debug("User "+ ((iIMPrincipal)ru.getUser()).getUID() +" added to " +_room.getUID() + " listener="+ru.hashCode());
        }
        //notify the other listeners of the added user
        fireUserAdded(ru.getUser(), ru, note);
        //when adding new server connection or new user, tell it about the existing participants
        if (newParticipant || serverConnection){
            Iterator i = _participants.values().iterator();
            while (i.hasNext()) {
                Participant p = (Participant)i.next();
                //don't send to the new user added
                if (!p.uid.equals( ((iIMPrincipal)ru.getUser()).getUID() )){
                    ru.userAdded(_room, p.uid, p.note);
                }
            }
        }
        String uid = ((iIMPrincipal)ru.getUser()).getUID();
        Participant p = new Participant(uid, note, access);
        // Stored after the replay and replaces any earlier entry for the same uid.
        _participants.put(uid, p);
        Log.out.debug("PERF|END   RoomStorage.addUser "+_room.getUID());
    }
    public synchronized void removeUser(RoomUser ru, boolean serverConnection) {
        String note = null;
        // user could have left the room; so we have to record it somewhere
        // here, we look up the internal member list for the note
        iIMUser u = ru.getUser();
        // A listener with no user is a link to another server; it has no participant record, so
        // the subscription counter is not touched.
        if (u != null) {
            String uid = ((iIMPrincipal)u).getUID();
            Participant p = (Participant)_participants.get(uid);
            if (p != null) {
                // Decremented only when the uid was a participant, so a second removal of the same
                // user does not count twice.
                Counters.decrement(Counters.CNT_CHAT_SUBSCRIPTIONS);
                note = p.note;
                _participants.remove(uid);
            }
        }
        // remove user from ACL for archiving
        if (archiveAcl != null) {
            archiveAcl.removePrincipal(u);
        }
        // remove from listener groups
        if (!serverConnection) {
            listeners.removeElement(ru);
        }
        // Once no participants remain, every listener, server links included, is dropped. No
        // departure is relayed then, and a temporary room unregisters itself.
        if(_participants.size() == 0)
            listeners.clear();
        // relay parting to other listeners
        if (listeners.size() != 0)
            fireUserRemoved(ru.getUser(), note);
        else if(tempRoom)
            remove(_room);
    }

    public int size() {
        return listeners.size();
    }

    //  caller should make sure that message here filtered
    protected synchronized void fireMessageAdded(RoomMsg m, RoomUser ru) {
        // The size is read once, so listeners added during the loop are not notified.
        int size = listeners.size();
        if(size == 0) return;

        /* we're not allowing the sender of
         * the message to be called in the notification process
         */
        for (int i = 0; i < size; i++) {
            RoomUser listener = (RoomUser)listeners.elementAt(i);
            if (ru != listener) {
                iIMUser u = listener.getUser();
                String uid = null;
                // Remote listeners (null user) always receive the message. Local ones receive it
                // only as members with access of at least READ.
                int listenerAccessLevel = DestinationAccessControlList.NONE;
                if(u != null) {
                    uid = ((iIMPrincipal) u).getUID();
                    listenerAccessLevel = getParticipantAccess(uid);
                }
                if (u != null && (!isMember(uid) || listenerAccessLevel < DestinationAccessControlList.READ)) {
                    // do not send the message if the u is not a member or is not a writer
                    continue;
                }
                // remote users have null u
                listener.messageAdded(this, m);
                if(u != null)
                    Log.out.debug("Message relayed to " + uid);
                else
                    Log.out.debug("Message relayed to other server");
            }
        }
    }
    private void fireUserAdded(iIMUser u, RoomUser ru, String note) {
        // Counted on every addUser call, before the empty check.
        Counters.increment(Counters.CNT_CHAT_SUBSCRIPTIONS);
        int size = listeners.size();
        if(size == 0) return;

        for (int i = 0; i < size; i++) {
            RoomUser listener = (RoomUser)listeners.elementAt(i);
            // The user being added is not told about itself.
            if (ru != listener) {
                listener.userAdded(this, u, note);
            }
        }
    }
    private void fireUserRemoved(iIMUser u, String note) {
        int size = listeners.size();
        if(size == 0) return;

        for (int i = 0; i < size; i++) {
            RoomUser listener = (RoomUser)listeners.elementAt(i);
            // Every remaining listener is notified; the departing one was already removed unless
            // it is a server connection.
            listener.userRemoved(this, u, note);
            if(u != null && listener.getUser() != null)
                Log.out.debug(((iIMPrincipal)u).getUID() + " left relayed to "+ ((iIMPrincipal)listener.getUser()).getUID());
        }
    }
    /*
     * Used to filter incoming messages, whether the sender is a 'member' of this room
     */
    public boolean isMember(String uid) {
        // Membership means having a participant record, set by addUser and cleared by removeUser.
        return _participants.get(uid) != null;
    }

    /*
     * This method can be called in callback events, and the consumer
     * can use this method to find the access level of the UID in a room.
     */
    public int getParticipantAccess(String uid) {
        Participant p = (Participant)_participants.get(uid);
        if (p != null)
            return p.access;
        // 0 for unknown uids, below the level READ needed to receive messages.
        return 0;
    }
    /**
     * Skipped for temporary rooms and when the user fails DestinationAcl.check with MANAGE. Only
     * iIMUser entries are applied, and only to current participants, since unknown uids are
     * ignored.
     */
    public static void updateParticipantAccess(Destination dest,  DestinationAccessControlList acl, iIMUser user) {
        RoomStorage rs = null;
        if (dest instanceof Room) {
            rs = RoomStorage.get(((Room)dest).getFQName().toLowerCase());
            if (rs.isTempRoom())
                return; // no ACL for temp room
            if (!DestinationAcl.check(dest, user, DestinationAccessControlList.MANAGE))
                return; // not allow to change it
            Enumeration e = acl.entries();
            while (e.hasMoreElements()) {
                iIMPrincipal p = (iIMPrincipal)e.nextElement();
                int access = acl.getAccess(p);

                if (p instanceof iIMUser) {
                    rs.setParticipantAccess(p.getUID(), access);
                }
            }
        }
    }

    public void setParticipantAccess(String uid, int accessLevel) {
        Participant p = (Participant)_participants.get(uid);
        if (p != null) {
            p.access = accessLevel;
        }
    }

}
