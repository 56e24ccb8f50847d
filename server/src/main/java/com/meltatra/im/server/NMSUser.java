/*
 * Holds one user's server-side state: the live connection if any, the current and previous
 * presence status with its reason, the watchers to notify and the access list that filters them.
 * setConnection marks the user online, announces it and queues a worker task that replays alerts
 * saved to disk while offline. deleteConnection reverses the status and can close the connection.
 * Per-user settings read through the shared UserSettings decide whether messages are forwarded or
 * stored for later, and whether alert archiving is on. The connection and listener list are
 * guarded by the object's monitor, while sends and most listener callbacks run outside it.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.CommandData;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.Vector;

public class NMSUser {
    /**
     * UserLogListener watchers; adding, removing and the snapshot taken in fireUserStatusEvent all
     * lock this object.
     */
    protected Vector listeners = new Vector();

    private NMSConnection connection;

    private iIMUser nluser;

    /**
     * Starts at STATUS_OFF. deleteConnection sets STATUS_OFF with the "Offline" reason, and setConnection sets STATUS_ON
     * with "Online".
     */
    private int status = UserStatus.STATUS_OFF;

    /**
     * Status before the latest change; each status setter copies the current status here before
     * overwriting it.
     */
    private int prevStatus = UserStatus.STATUS_OFF;

    SafeResourceBundle res = new SafeResourceBundle("com.meltatra.im.server.NMSBundle");

    private String reason = "";

    /**
     * Presence filter applied per watcher; null lets every watcher through. It is replaced by
     * setACL or at the end of aclChanged.
     */
    private BooleanAccessControlList _acl;

    // code for archive policy checking
    static UserSettings us = UserSettings.get();

    /**
     * Option bits share one integer stored under "archive.options"; this bit must be set together
     * with a feature bit for that feature to count.
     */
    private static final int ID_ARCHIVE_ENABLED = 0x0001;

    public static final int ID_ARCHIVE_ALERTS_ENABLED = 0x0004;

    public static final int ID_ARCHIVE_POLLS_ENABLED = 0x0008;

    public NMSUser(iIMUser nluser) {
        this.nluser = nluser;
    }

    /**
     * Falls back to defaultVal both when the key is absent and when reading fails; any exception,
     * including a NullPointerException from a null Properties, is logged and yields the default.
     */
    private String getProperty(String name, String defaultVal) {
        try {
            Properties p = us.getUserProperties(nluser);
            return p.getProperty(name, defaultVal);
        } catch (Exception e) {
            Log.out.error("Failed to get user properties: " + e.toString());
        }
        // Returns the default when the settings cannot be read.
        return defaultVal;
    }

    /**
     * True if any of the four flags (mail, pager, SMS forwarding or offline alert delivery) reads
     * "true" ignoring case; unreadable settings give false. getUserStatus relies on this to report
     * STATUS_OFF_WITH_F.
     */
    public boolean hasForwarding() {
        Properties p = null;
        try {
            p = us.getUserProperties(nluser);
        } catch (Exception e) {
            Log.out.error("Failed to get user properties: " + e.toString());
        }
        if (p == null) {
            return false;
        }
        String b = p.getProperty("forward.email", "false");
        if (b.equalsIgnoreCase("true"))
            return true;
        b = p.getProperty("forward.pager", "false");
        if (b.equalsIgnoreCase("true"))
            return true;
        b = p.getProperty("forward.sms", "false");
        if (b.equalsIgnoreCase("true"))
            return true;

        b = p.getProperty("alerts.offline.deliver", "false");
        if (b.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    public boolean hasAlertArchiving() {
        String b = getProperty("archive.options", "0");
        // A non-numeric value makes parseInt throw NumberFormatException to the caller. Example:
        // "5" sets bits 0x4 and 0x1, so the result is true; "4" lacks 0x1, so it is false.
        int mask = Integer.parseInt(b);
        return (((mask & ID_ARCHIVE_ALERTS_ENABLED) != 0) && ((mask & ID_ARCHIVE_ENABLED) != 0));
    }

    /**
     * Each enabled channel is handled in turn, so one message can be mailed, paged, texted and
     * stored in the same call; nothing happens if the settings can't be read.
     */
    public void forward(Message m, iIMUser originator) {
        Properties p = null;
        try {
            p = us.getUserProperties(nluser);
        } catch (Exception e) {
            Log.out.error("Failed to get user properties: " + e.toString());
        }
        if (p == null) {
            return;
        }
        String b = p.getProperty("forward.email", "false");
        if (b.equalsIgnoreCase("true")) {
            String to = p.getProperty("forward.email.addr");
            NMS.get().sendEmail(m, originator, to, false);
        }
        b = p.getProperty("forward.pager", "false");
        if (b.equalsIgnoreCase("true")) {
            String to = p.getProperty("forward.pager.addr");
            NMS.get().sendEmail(m, originator, to, true);
        }
        b = p.getProperty("forward.sms", "false");
        if (b.equalsIgnoreCase("true")) {
            String to = p.getProperty("forward.sms.addr");
            NMS.get().sendEmail(m, originator, to, true);
        }

        b = p.getProperty("alerts.offline.deliver", "false");
        if (b.equalsIgnoreCase("true")) {
            // save alert for later delivery
            File f = FileUserSettings.getUserRootDir(getiIMUser(), true);
            // The message id plus ".msg" names the file, the same suffix SendQueued filters on
            // when replaying.
            String fname = m.getMsgid() + ".msg";
            // new File(fname).getName() strips any directory part, so an id containing a path
            // separator yields a different name and is rejected, which keeps the file inside the
            // user's directory.
            if (!fname.equals(new File(fname).getName())) {
                Log.out.error("Unable to save alert for later delivery: invalid message id " + m.getMsgid());
                return;
            }
            f = new File(f, fname);
            try {
                FileOutputStream os = new FileOutputStream(f);
                ObjectOutputStream oos = new ObjectOutputStream(os);
                // The whole Message is serialized; SendQueued reads it back with ObjectInputStream
                // and a cast to Message.
                oos.writeObject(m);
                oos.close();
                os.close();
            } catch (Exception e) {
                Log.out.error("Unable to save alert for later delivery: " + e.toString());
            }
        }
    }

    public iIMUser getiIMUser() {
        return nluser;
    }

    public void setiIMUser(iIMUser nluser) {
        this.nluser = nluser;
    }

    /**
     * Watchers are notified on every call, even when the status value is unchanged.
     */
    public void setUserStatus(int status, String reason) {
        this.prevStatus = this.status;
        this.status = status;
        this.reason = reason;
        fireUserStatusEvent();
    }

    /**
     * Logged on means a connection is held, regardless of the stored status value.
     */
    public boolean isLoggedOn() {
        return (connection != null);
    }

    /**
     * An offline user (STATUS_OFF) with forwarding enabled is reported as STATUS_OFF_WITH_F; the stored status stays.
     */
    public int getUserStatus() {
        if ((status == UserStatus.STATUS_OFF) && this.hasForwarding()) {
            return UserStatus.STATUS_OFF_WITH_F;
        }

        return status;
    }

    public int getPrevUserStatus() {
        return prevStatus;
    }

    public String getUserStatusReason() {
        return reason;
    }

    /**
     * Worker task queued by setConnection. Each saved file is deleted in the finally block whether
     * or not it was read, so an alert is attempted at most once and one that fails to deserialize
     * is logged and lost. Delivery goes through send(Message), which drops the message if the
     * connection is gone again.
     */
    class SendQueued implements Runnable {
        public void run() {
            File root = FileUserSettings.getUserRootDir(getiIMUser(), false);
            if (root == null) {
                return;
            }
            String[] filenames = root.list(new FilenameFilter() {
                public boolean accept(File dir, String fname) {
                    return fname.endsWith(".msg");
                }
            });
            for (int i = 0; i < filenames.length; i++) {
                Message m = null;
                File f = null;
                try {
                    f = new File(root, filenames[i]);
                    FileInputStream is = new FileInputStream(f);
                    ObjectInputStream ois = new ObjectInputStream(is);
                    m = (Message) ois.readObject();
                    ois.close();
                    is.close();
                } catch (Exception e) {
                    Log.out.error("attempting opening stored message " + e);
                } finally {
                    if (f != null) {
                        f.delete();
                    }
                }
                if (m != null) {
                    send(m);
                }
            }
        }
    }

    /**
     * Only the first connection is accepted; a second call while one is held logs and returns
     * without touching the status. The status update and event run after the lock, once the
     * connection is already visible to send.
     */
    public void setConnection(NMSConnection c) {
        synchronized (this) {
            if (connection != null) {
                Log.out.error(((iIMPrincipal) c.getUser()).getUID() + " cannot log on twice");
                return;
            }
            connection = c;
            Log.out.debug(((iIMPrincipal) c.getUser()).getUID() + " connection set");
        }
        prevStatus = status;
        status = UserStatus.STATUS_ON;
        reason = res.getString("Online");
        fireUserStatusEvent();
        // The replay runs on the worker thread, so setConnection does not wait on disk reads.
        NMS.get().getWorker().addRunnable(new SendQueued());
    }

    /**
     * Watchers hear about the offline status before the connection is detached, and the connection
     * is closed after the lock is released, only when close is true. The status step is skipped if
     * the user is already STATUS_OFF, so no duplicate offline event is fired.
     */
    public void deleteConnection(boolean close) {
        synchronized (this) {
            if (connection == null) {
                Log.out.debug("Internal error no user was logged on");
                return;
            }
        }
        if (status != UserStatus.STATUS_OFF) {
            prevStatus = status;
            status = UserStatus.STATUS_OFF;
            reason = res.getString("Offline");
            fireUserStatusEvent();
        }
        NMSConnection c = null;
        synchronized (this) {
            // Checked again because another thread may have cleared the connection between the two
            // locked sections.
            if (connection != null) {
                c = connection;
                connection = null;
                Log.out.debug(((iIMPrincipal) c.getUser()).getUID() + " connection unset");
            } else {
                Log.out.warning("??? connection already unset");
            }
        }
        if (close && c != null) {
            c.close();
        }
    }

    /**
     * The reference is taken under the lock and used outside it, so the send does not hold the
     * monitor; with no connection the message is silently dropped.
     */
    public void send(Message m) {
        NMSConnection c = null;
        synchronized (this) {
            if (connection != null)
                c = connection;
        }
        if (c != null) {
            c.sendMessage(getiIMUser(), m);
        }
    }

    public void send(CommandData cd) {
        NMSConnection c = null;
        synchronized (this) {
            if (connection != null)
                c = connection;
        }
        if (c != null) {
            c.sendCommand(cd);
        }
    }

    public synchronized void addListener(UserLogListener l) {
        if (listeners.contains(l)) {
            return;
        }
        iIMUser u = l.getUser();
        if (u != null && nluser != null) {
            Log.out.debug("Adding watcher to " + ((iIMPrincipal) nluser).getUID() + " :" + ((iIMPrincipal) u).getUID());
        }
        listeners.addElement(l);
    }

    public synchronized void removeListener(UserLogListener l) {
        listeners.removeElement(l);
    }

    /**
     * Dispatch iterates a copy taken under the lock, so listeners added or removed meanwhile don't
     * affect this pass. The presence counter grows by the full listener count, before the ACL
     * filter.
     */
    protected void fireUserStatusEvent() {
        Vector tl;

        synchronized (this) {
            tl = (Vector) listeners.clone();
        }
        int size = tl.size();
        if (size == 0) {
            return;
        }

        UserLogEvent event = new UserLogEvent(this);
        Counters.increment(Counters.CNT_PRESENCE, size);
        for (int i = 0; i < size; i++) {
            UserLogListener listener = (UserLogListener) tl.elementAt(i);
            // If the destination has an ACL compare the source
            iIMUser u = listener.getUser();
            // A watcher passes if it has no user, there is no ACL, it is the user itself, or entry
            // presence XOR the ACL default is true. Example: default false with an entry for the
            // watcher gives true, so it is relayed; default true with an entry gives false, so it
            // is withheld.
            if (u == null || _acl == null || ((iIMPrincipal) u).equals(nluser)
                    || (_acl.findEntry(u, NMS.getRealm()) != null) ^ _acl.getDefault()) {
                if (u != null) {
                    Log.out.debug("Relaying presence update to " + ((iIMPrincipal) u).getUID());
                }
                listener.statusChanged(event);
            }
        }
    }

    /**
     * Tells watchers other than the user itself (by case-insensitive UID) whether they may now see
     * presence, calling statusChanged or accessDenied by the XOR rule used in fireUserStatusEvent.
     * With no watchers it only stores the list. The callbacks here run while the monitor is held.
     */
    public synchronized void aclChanged(BooleanAccessControlList acl) {

        int listenersCount = listeners.size();
        if (listenersCount == 0) {
            _acl = acl;
            return;
        }
        UserLogEvent event = new UserLogEvent(this);
        int i = 0;

        // When the default flips, any watcher's visibility may change, so all are re-evaluated;
        // this branch looks entries up without the realm argument.
        if (_acl != null && _acl.getDefault() != acl.getDefault()) {
            for (i = 0; i < listenersCount; i++) {
                UserLogListener listener = (UserLogListener) listeners.elementAt(i);
                // If the destination has an ACL compare the source
                iIMUser u = listener.getUser();

                if (u != null && !((iIMPrincipal) u).getUID().equalsIgnoreCase(((iIMPrincipal) nluser).getUID())) {
                    if ((acl.findEntry(u) != null) ^ acl.getDefault()) {
                        listener.statusChanged(event);
                    } else {
                        listener.accessDenied(event);
                    }
                }
            }
        } else {
            for (i = 0; i < listenersCount; i++) {
                UserLogListener listener = (UserLogListener) listeners.elementAt(i);
                // If the destination has an ACL compare the source
                iIMUser u = listener.getUser();

                // Otherwise only watchers not listed in both the old and new lists are
                // re-evaluated; one listed in both keeps its outcome because the default is
                // unchanged.
                if (u != null && !((iIMPrincipal) u).getUID().equalsIgnoreCase(((iIMPrincipal) nluser).getUID())
                        && ((acl.findEntry(u, NMS.getRealm()) == null) || (_acl == null)
                                || (_acl.findEntry(u, NMS.getRealm()) == null))) {
                    if ((acl.findEntry(u, NMS.getRealm()) != null) ^ acl.getDefault()) {
                        listener.statusChanged(event);
                    } else {
                        listener.accessDenied(event);
                    }
                }
            }
        }
        // Stored last so the checks above can still read the previous list.
        _acl = acl;
    }

    /**
     * Replaces the list without notifying anyone; current watchers are first filtered by it on the
     * next status event.
     */
    public void setACL(BooleanAccessControlList acl) {
        _acl = acl;
    }
}
