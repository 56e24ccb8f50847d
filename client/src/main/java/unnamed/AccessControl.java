package unnamed;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

/**
 * What the logged-in user may do, from the privileges the login returned, and the access lists
 * kept on the server: a user's presence list (who may watch the user) and a topic's list.
 * Access levels grow as on the server (NONE 1, READ 2, WRITE 6, MANAGE 14): a level grants the
 * ones up to it; an administrator has them all.
 */
public final class AccessControl {

    /** Contacts are kept with the user's settings: adding one needs the right to save them. */
    public static boolean canAddContacts() {
        // Both are needed: the save right from the login and a contact list not marked read-only.
        return AppConfig.environment.saveSettingsPriv
            && !Preferences.isContactListReadOnly(AppState.getProperties());
    }

    /**
     * Whether the session's user may change the user's presence list: an administrator may,
     * and the user himself when he may save his settings.
     */
    public static boolean canEdit(ConnectionFactory session, iIMUser user) {
        // && binds before ||: an administrator always may; anyone else only with the save right,
        // and only for the session's own user.
        return AppConfig.environment.adminPriv
            || AppConfig.environment.saveSettingsPriv && user.equals(session.getCurrentUser());
    }

    /** Whether the user manages the room (the level the server gave when it was joined). */
    public static boolean canModerate(Room room) {
        // Levels grow: with MANAGE 14, a room joined at WRITE 6 gives false, and one joined at 14
        // gives true.
        return AppConfig.environment.adminPriv
            || DestinationAccessControlList.MANAGE <= room.getAccessLevel();
    }

    /** The user's presence list; null when the server gives none or refuses. */
    public static BooleanAccessControlList getAccessList(String location, iIMUser user) {
        try {
            return AppConfig.session.getUserACL(location, user);
        } catch (CollaborationException e) {
            AppConfig.log("AccessControl.getAccessList: " + e);
            // Callers cannot tell a refusal from a missing list, since both give null.
            return null;
        }
    }

    /** Saves the user's presence list in the background (AccessControlTask). */
    public static void saveAccessList(String location, iIMUser user, BooleanAccessControlList acl) {
        // Returns at once; the task queue saves it later, in order with its other tasks.
        AppConfig.taskQueue.addRunnable(new AccessControlTask(location, user, acl));
    }

    /** Saves the user's presence list on the server; a failure is logged. */
    public static void updateAccess(String location, iIMUser user, BooleanAccessControlList acl) {
        try {
            AppConfig.session.setUserACL(location, user, acl);
        } catch (CollaborationException e) {
            // The caller is not told of the failure.
            AppConfig.log("AccessControl.updateAccess: " + e);
        }
    }

    /**
     * Unlike the other saves, a failure here reaches the caller.
     */
    public static void saveAcl(DestinationAccessControlList acl, Topic topic) throws CollaborationException {
        AppConfig.session.setDestinationACL(acl, topic);
    }
}
