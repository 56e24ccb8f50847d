package com.meltatra.im.server;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;

import java.util.Iterator;
import java.util.Set;

/**
 * What a user may do. iim.policy.store selects where the answers come from:
 * "file" reads the system ACL files config/acls/sys*.acl through BooleanAcl;
 * "identity" (the default, as in MigrateAcl) reads the user's attributes
 * (sunIMAllow*, sunPresenceAllowAccess; "allow" or "true" grants, a missing
 * attribute grants too), and an admin is a user holding the IMAdminUser role
 * (nsroledn). Rights without an ACL file are granted in file mode.
 */
final class IMPolicy {

    static final String NEWS_MANAGE_ATTR = "sunIMAllowNewsManage";
    static final String ALERTS_SEND_ATTR = "sunIMAllowAlertsSend";
    static final String FORUM_MANAGE_ATTR = "sunIMAllowForumManage";
    static final String USER_SETTINGS_ATTR = "sunIMAllowUserSettings";
    static final String PRESENCE_ACCESS_ATTR = "sunPresenceAllowAccess";
    static final String ROLE_ATTR = "nsroledn";
    static final String ADMIN_ROLE = "cn=IMAdminUser,";

    private static SafeResourceBundle res = new SafeResourceBundle("com.meltatra.im.server.NMSBundle");

    private static boolean files;

    private IMPolicy() {
    }

    /**
     * Reads iim.policy.store; NMS calls it at each start.
     */
    static void configure() {
        // Only the exact, case-sensitive value "file" selects file mode. Any other value, "File"
        // included, selects identity mode, and a later start with a changed setting switches the
        // mode.
        files = ServerConfig.getServerConfig().getSetting("iim.policy.store", "identity").equals("file");
    }

    private static boolean allowed(iIMUser u, String attr) {
        String v = ((iIMPrincipal) u).getAttribute(attr);
        // A missing attribute grants the right. Only "allow" or "true", in any case, grants
        // otherwise, so "deny", "false" or an empty value refuses.
        return v == null || v.equalsIgnoreCase("allow") || v.equalsIgnoreCase("true");
    }

    static boolean isAdmin(iIMUser u) {
        if (files) {
            return BooleanAcl.checkAdmin(u);
        }
        // A user with no role attribute is not an admin.
        Set roles = ((iIMPrincipal) u).getValueSet(ROLE_ATTR);
        if (roles != null) {
            for (Iterator i = roles.iterator(); i.hasNext();) {
                // The role DN is matched by prefix, ignoring case. The trailing comma in
                // ADMIN_ROLE keeps a longer role name such as "cn=IMAdminUsers," from matching.
                if (((String) i.next()).toLowerCase().startsWith(ADMIN_ROLE.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean canChangeSettings(iIMUser u) {
        // In identity mode an admin holds this right whatever the attribute says. In file mode
        // only the ACL file decides.
        return files ? BooleanAcl.checkSaveUserSettings(u) : isAdmin(u) || allowed(u, USER_SETTINGS_ATTR);
    }

    static boolean canSendAlerts(iIMUser u) {
        return files ? BooleanAcl.checkSendAlerts(u) : isAdmin(u) || allowed(u, ALERTS_SEND_ATTR);
    }

    static boolean canPoll(iIMUser u) {
        return canSendAlerts(u);
    }

    static boolean canWatch(iIMUser u) {
        return files ? BooleanAcl.checkWatch(u) : isAdmin(u) || allowed(u, PRESENCE_ACCESS_ATTR);
    }

    static boolean canManageConferenceRooms(iIMUser u) {
        return files ? BooleanAcl.checkRoomsAddDel(u) : isAdmin(u) || allowed(u, FORUM_MANAGE_ATTR);
    }

    static boolean canManageNews(iIMUser u) {
        return files ? BooleanAcl.checkTopicsAddDel(u) : isAdmin(u) || allowed(u, NEWS_MANAGE_ATTR);
    }

    static boolean canInvite(iIMUser u) {
        // No ACL file covers this right, so file mode always grants it. In identity mode only the
        // attribute counts, and being an admin does not override it.
        return files || allowed(u, NMSConnection.CHAT_INVITE_ATTR);
    }

    static boolean canChat(iIMUser u) {
        return files || allowed(u, NMSConnection.CHAT_ACCESS_ATTR);
    }

    static boolean canAccessConferenceRooms(iIMUser u) {
        return canChat(u);
    }

    static boolean canAccessNews(iIMUser u) {
        // Granted in both modes to every user.
        return true;
    }

    static boolean canReceiveAlerts(iIMUser u) {
        return files || allowed(u, NMSConnection.ALERTS_ACCESS_ATTR);
    }

    static boolean canReceivePoll(iIMUser u) {
        return canReceiveAlerts(u);
    }

    static boolean canPublishPresence(iIMUser u) {
        return files || allowed(u, NMSConnection.ONLINESTATUS_MANAGE_ATTR);
    }

    /**
     * The watcher needs the right to watch, and the target's presence ACL must
     * let the watcher in; users always see themselves.
     */
    static boolean canWatch(iIMUser watcher, iIMUser target, Realm r) {
        // Even watching oneself needs the general watch right, so this check must stay before the
        // self test.
        if (!canWatch(watcher)) {
            return false;
        }
        if (((iIMPrincipal) watcher).equals(target)) {
            return true;
        }
        try {
            BooleanAccessControlList acl = UserSettings.get().getPresenceACL(target);
            // A target with no presence ACL is visible to every watcher who has the watch right.
            return acl == null || acl.getAccess(watcher, r);
        } catch (Exception e) {
            Log.out.warning("presence acl of " + ((iIMPrincipal) target).getUID() + ": " + e.toString());
            // A failure reading the ACL is logged and the watcher is let in.
            return true;
        }
    }

    /**
     * The owner's or an admin's view of a user's presence ACL; a user with
     * none gets an empty list open to all.
     */
    static BooleanAccessControlList getPresenceACL(iIMUser requester, iIMUser target) throws Exception {
        // Only the target itself or an admin may read the ACL.
        if (!((iIMPrincipal) requester).equals(target) && !isAdmin(requester)) {
            throw new AclException(res.getString("Access_Denied"));
        }
        BooleanAccessControlList acl = UserSettings.get().getPresenceACL(target);
        if (acl == null) {
            // This matches canWatch, which treats a missing ACL as open to all.
            acl = new BooleanAccessControlList();
            acl.setDefault(true);
        }
        return acl;
    }

    /**
     * @return false when the requester may not change the target's ACL
     */
    static boolean setPresenceACL(iIMUser requester, iIMUser target, BooleanAccessControlList acl) throws Exception {
        // Unlike getPresenceACL, a refusal here returns false instead of throwing.
        if (!((iIMPrincipal) requester).equals(target) && !isAdmin(requester)) {
            return false;
        }
        UserSettings.get().savePresenceACL(target, acl);
        return true;
    }

    static void print(iIMUser u) {
        // The log level is checked first because the checks below may read attributes or ACL files
        // for each right.
        if (Log.out.getLogLevel() < Log.DEBUG) {
            return;
        }
        Log.out.debug(((iIMPrincipal) u).getUID() + " policy: admin=" + isAdmin(u)
                + " settings=" + canChangeSettings(u) + " alerts=" + canSendAlerts(u)
                + " watch=" + canWatch(u) + " rooms=" + canManageConferenceRooms(u)
                + " news=" + canManageNews(u) + " chat=" + canChat(u)
                + " invite=" + canInvite(u) + " presence=" + canPublishPresence(u));
    }
}
