package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Users and groups by UID, asked of the server once and then kept in a cache (UIDs compare
 * ignoring case). A group is asked for by its UID with the group prefix "g:" and kept under it.
 * findPrincipal gives null for a UID the server does not know; getPrincipal and getUser then
 * give a user made from the UID itself.
 */
public final class PrincipalUtil {

    /**
     * Each call is synchronised, but lookup and put are not one step, so two threads missing at
     * once may both ask the server; the later put wins.
     */
    private static Hashtable cache = new Hashtable();

    /** The user or group with that UID, from the cache or the server; null if unknown. */
    public static iIMPrincipal findPrincipal(String uid) {
        iIMPrincipal p = (iIMPrincipal) cache.get(uid.toLowerCase());
        if (p != null)
            return p;
        try {
            // The prefix is stripped for the server, but the group is cached under the prefixed
            // UID.
            if (uid.startsWith(ServerGroupManager.GROUP_PREFIX))
                p = AppConfig.session.getiIMGroupFromUID(ServerGroupManager.stripGroupPrefix(uid));
            else
                p = AppConfig.session.getPrincipalsFromUIDs(new String[] { uid })[0];
        } catch (CollaborationException e) {
            // A failure leaves p null, and so does an unknown UID. Neither is cached, so every
            // later lookup asks the server again.
            AppConfig.log("PrincipalUtil.findPrincipal(" + uid + "): " + e);
        }
        if (p != null)
            cache.put(uid.toLowerCase(), p);
        return p;
    }

    /** The principal with that UID, or, when unknown, a user made from the UID. */
    public static iIMPrincipal getPrincipal(String uid) {
        iIMPrincipal p = findPrincipal(uid);
        return p != null ? p : newUser(uid);
    }

    /** The user with that UID, or, when no user has it, a user made from the UID. */
    public static iIMUser getUser(String uid) {
        iIMPrincipal p = findPrincipal(uid);
        // A group UID gives a made-up user, not the group.
        return p instanceof iIMUser ? (iIMUser) p : newUser(uid);
    }

    public static String getDisplayName(String uid) {
        return getPrincipal(uid).getDisplayName();
    }

    /** The principals of the UIDs, in their order (see getPrincipal). */
    public static iIMPrincipal[] getPrincipals(String[] uids) {
        iIMPrincipal[] principals = new iIMPrincipal[uids.length];
        for (int i = 0; i < uids.length; i++)
            principals[i] = getPrincipal(uids[i]);
        return principals;
    }

    /** The user who sent the message. */
    public static iIMUser getSender(Message message) {
        return getUser(message.getFrom().getUID());
    }

    /** Keeps the users (as the server gave them) in the cache. */
    public static void registerUsers(iIMUser[] users) {
        for (int i = 0; i < users.length; i++)
            cache.put(users[i].getUID().toLowerCase(), users[i]);
    }

    /** The UIDs of a Vector of principals. */
    public static String[] toUidArray(Vector principals) {
        String[] uids = new String[principals.size()];
        for (int i = 0; i < uids.length; i++)
            uids[i] = ((iIMPrincipal) principals.elementAt(i)).getUID();
        return uids;
    }

    public static Vector toUidList(Vector principals) {
        return AppConfig.toVector(toUidArray(principals));
    }

    /** A user with the name and server of the UID (name@server, or just a name). */
    private static iIMUser newUser(String uid) {
        int at = uid.indexOf('@');
        if (at == -1)
            return new iIMUser(uid, null, null);
        // Split at the first '@': "a@b@c" gives name "a" and server "b@c". Without '@' the server
        // is null.
        return new iIMUser(uid.substring(0, at), uid.substring(at + 1), null);
    }
}
