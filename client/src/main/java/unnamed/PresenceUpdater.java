package unnamed;

import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

import java.util.Enumeration;

import javax.swing.SwingUtilities;

/**
 * Brings the presence of users into the contact tree of the session's communicator
 * (Communicator.current).
 */
final class PresenceUpdater {

    /**
     * On the event thread: every node of the user in the tree gets the status (a null status
     * clears it), and the tree draws them again.
     */
    static void updateStatus(iIMUser user, UserStatus status) {
        Communicator communicator = Communicator.current;
        // With no communicator open, the status is dropped, not queued.
        if (communicator == null)
            return;
        // One wrapper is shared by every node of this user.
        BuddyStatus buddyStatus = status != null ? new BuddyStatus(status) : null;
        String uid = user.getUID();
        Enumeration nodes = ((ContactNode) communicator.contacts.getRoot()).depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            ContactNode node = (ContactNode) nodes.nextElement();
            // Type 4 nodes hold principals. A user listed in several groups has several nodes, and
            // all are changed; UIDs compare ignoring case.
            if (node.getNodeType() == 4 && uid.equalsIgnoreCase(((iIMPrincipal) node.getUserObject()).getUID())) {
                node.setStatus(buddyStatus);
                communicator.contacts.nodeChanged(node);
            }
        }
    }

    /**
     * Asks the server for the users' presence, with watch also for its changes from now on
     * (which reach Communicator.userStatusChange), and hands each to the event thread
     * (UserStatusTask). Blocks; run it off the event thread.
     */
    static void updateStatus(String[] uids, boolean watch) {
        // One queue per UID, in the same order, so status[i] belongs to uids[i].
        iIMQueue[] queues = new iIMQueue[uids.length];
        for (int i = 0; i < uids.length; i++)
            queues[i] = new iIMQueue(uids[i]);
        try {
            // On failure nothing is posted, and the tree keeps the old statuses.
            UserStatus[] status = AppConfig.session.getUserStatus(queues, watch);
            for (int i = 0; i < uids.length; i++)
                SwingUtilities.invokeLater(new UserStatusTask(PrincipalUtil.getUser(uids[i]), status[i]));
        } catch (CollaborationException e) {
            AppConfig.log("PresenceUpdater.updateStatus: " + e);
        }
    }
}
