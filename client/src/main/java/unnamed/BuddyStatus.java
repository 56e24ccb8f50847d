package unnamed;

import com.meltatra.im.net.UserStatus;
import com.meltatra.im.util.SafeResourceBundle;

/**
 * A contact's presence in the contact tree, made from the UserStatus the server sent. The flags
 * are the ones the tree's renderer (BuddyTreeCellRenderer) picks the icon by: online - seen
 * online (Online icon); forwarded - offline with the messages forwarded (Forwarded icon);
 * awayOrIdle - not at the keyboard, away or idle (Away icon); idle (Idle icon; it outranks
 * awayOrIdle); none - offline (Offline icon). A phoneState above 0 would give the just-online and
 * just-offline icons; nothing sets it. statusText is the reason the contact gave, else the
 * status's name; the renderer keeps the tooltip it builds from it here.
 */
class BuddyStatus {

    static SafeResourceBundle bundle =
        new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");

    int phoneState = 0;
    String statusText;
    private int status;
    /**
     * This is null until the renderer caches a tooltip, and a new BuddyStatus always starts
     * without one.
     */
    private String toolTip = null;

    BuddyStatus(UserStatus userStatus) {
        status = userStatus.getStatus();
        // The reason is kept as given. Only a null or empty reason is replaced with the bundle
        // text for the status name.
        statusText = userStatus.getReason();
        if (statusText == null || statusText.length() == 0)
            statusText = bundle.getString(nameOf(status));
    }

    /** The bundle key of the status's name. */
    static String nameOf(int status) {
        switch (status) {
        case UserStatus.STATUS_ON:
            return "Online";
        case UserStatus.STATUS_AWAY:
            return "Away";
        case UserStatus.STATUS_IDLE:
            return "Idle";
        case UserStatus.STATUS_NEED_ASSIST:
            return "Needs_assistance";
        case UserStatus.STATUS_OFF_WITH_F:
            return "Forwarded";
        // Any status code not listed above, including unknown ones, shows as Offline.
        default:
            return "Offline";
        }
    }

    boolean isOnline() {
        // A contact needing assistance counts as online, not away.
        return status == UserStatus.STATUS_ON || status == UserStatus.STATUS_NEED_ASSIST;
    }

    boolean isForwarded() {
        return status == UserStatus.STATUS_OFF_WITH_F;
    }

    boolean isAwayOrIdle() {
        // Idle counts here as well, so callers that need to tell idle apart must test isIdle
        // first.
        return status == UserStatus.STATUS_AWAY || status == UserStatus.STATUS_IDLE;
    }

    boolean isIdle() {
        return status == UserStatus.STATUS_IDLE;
    }

    /**
     * The indicator marks a contact the user watches on his own; the client has no place to
     * mark one, so no label carries it.
     */
    boolean showsWatchIndicator() {
        return false;
    }

    String getToolTip() {
        return toolTip;
    }

    void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }
}
