package unnamed;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

import java.util.List;
import java.util.Vector;

/**
 * The user's conference rooms: the list held here (the rooms stored for the user on the server,
 * and the ones added this session), rooms created on the server with their default access, and
 * the rooms joined again at login (the ones stored for the user). Pending groups are conferences
 * asked for before the client could start them; ChatClient starts and clears them.
 */
public final class RoomManager {

    /**
     * Each Room appears here once, since addRoom checks contains before adding.
     */
    private static Vector rooms = new Vector();
    /**
     * Holds FQ names only, and is refilled by init.
     */
    private static Vector autoRooms = new Vector();
    private static Vector pendingGroups = new Vector();

    /** After login: the rooms stored for the user are the list, and are joined again. */
    public static void init() {
        Room[] stored = AppConfig.environment.rooms;
        // Both lists are cleared first, so a second init replaces them rather than appending. A
        // null stored array leaves them empty.
        rooms.clear();
        autoRooms.clear();
        for (int i = 0; stored != null && i < stored.length; i++) {
            rooms.addElement(stored[i]);
            autoRooms.addElement(stored[i].getFQName());
        }
    }

    /** FQ names (name@server) of the rooms to join after login. */
    public static List getAutoRooms() {
        // The live Vector is returned, so changes made by callers land in this class's list.
        return autoRooms;
    }

    /** The listed rooms (what the communicator's rooms tab shows). */
    static Vector getRooms() {
        return rooms;
    }

    /** Lists of user UIDs, each a conference waiting to be started. */
    public static List getPendingGroups() {
        return pendingGroups;
    }

    /** Reads the rooms stored for the user from the server again; a failure keeps the list. */
    public static void refreshRooms() {
        try {
            Room[] stored = AppConfig.session.getRooms(null);
            // The server list replaces all rooms, including those added only this session, and
            // autoRooms is left as it is.
            rooms.clear();
            for (int i = 0; stored != null && i < stored.length; i++)
                rooms.addElement(stored[i]);
        } catch (CollaborationException e) {
            AppConfig.log("RoomManager.refreshRooms: " + e);
        }
    }

    /** The listed room with that UID (room-name@server) or name, ignoring case; else null. */
    public static Room findRoom(String id) {
        for (int i = 0; i < rooms.size(); i++) {
            Room r = (Room) rooms.elementAt(i);
            // A room matches on either its UID or its name, and the first match in list order
            // wins. A null id matches nothing.
            if (r.getUID().equalsIgnoreCase(id) || r.getName().equalsIgnoreCase(id))
                return r;
        }
        return null;
    }

    /**
     * Adds the room to the list once; with a roomLimit above 0 the list keeps that many rooms,
     * the oldest going first. Storing it for the user is storeRoom's.
     */
    public static void addRoom(Room room, boolean addOnly, int roomLimit) {
        if (!rooms.contains(room))
            rooms.addElement(room);
        // For example, a roomLimit of 3 with four rooms listed drops index 0. A limit of 0 keeps
        // every room.
        while (roomLimit > 0 && rooms.size() > roomLimit)
            rooms.removeElementAt(0);
    }

    /** Stores the room for the user on the server, so that it is his at the next login too. */
    public static void storeRoom(iIMUser user, Room room) throws CollaborationException {
        AppConfig.session.subscribe(room, user);
    }

    /**
     * Creates the room on the server, owned (managed) by the user; everyone else gets the access
     * type (DestinationAccessControlList.NONE, READ, WRITE...). The room is stored for the owner
     * and listed.
     */
    public static Destination createRoom(String name, int type, iIMPrincipal owner) throws CollaborationException {
        Room room = new Room(name, owner.getServer());
        // The room must exist on the server before its ACL can be read and changed.
        AppConfig.session.addRoom(room, false);
        DestinationAccessControlList acl = AppConfig.session.getDestinationACL(room);
        acl.setDefault(type);
        // The ACL is written back after the default is set, so the server gets the new access.
        AppConfig.session.setDestinationACL(acl, room);
        storeRoom(AppConfig.environment.me, room);
        addRoom(room, false, 0);
        return room;
    }

    /** Whether the user manages the room (it is among the rooms he manages on the server). */
    public static boolean isRoomOwner(Room room) {
        try {
            Room[] managed = AppConfig.session.getManagedRooms(null);
            for (int i = 0; managed != null && i < managed.length; i++)
                if (managed[i].equals(room))
                    return true;
        } catch (CollaborationException e) {
            AppConfig.log("RoomManager.isRoomOwner: " + e);
        }
        // A server error gives false, the same answer as not managing the room.
        return false;
    }

    /**
     * Keeps the user's membership in line with his access: a room he may read is stored for him
     * and listed, one he may no longer read is taken out of both.
     */
    public static void manageMembership(Room room) {
        try {
            boolean[] read = AppConfig.session.checkDestinationACL(room.getLocation(),
                    new Destination[] { room }, DestinationAccessControlList.READ);
            // Only one destination was asked about, so read[0] is its answer.
            if (read[0]) {
                storeRoom(AppConfig.environment.me, room);
                addRoom(room, false, 0);
            } else {
                AppConfig.session.unsubscribe(room, AppConfig.environment.me);
                rooms.removeElement(room);
            }
        } catch (CollaborationException e) {
            AppConfig.log("RoomManager.manageMembership: " + e);
        }
    }
}
