package com.meltatra.im.client;

import com.meltatra.im.jni.JNILink;
import com.meltatra.im.net.Config;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import unnamed.AppConfig;
import unnamed.BeanRegistry;
import unnamed.BuddyListManager;
import unnamed.ChatClient;
import unnamed.ChatFrame;
import unnamed.ClientEnv;
import unnamed.ClientState;
import unnamed.HtmlSourceUtil;
import unnamed.InviteUsersDialog;
import unnamed.LafUtils;
import unnamed.LoginDialog;
import unnamed.LoginHandler;
import unnamed.MainFrame;
import unnamed.MessageContent;
import unnamed.MessageRouter;
import unnamed.MessageStore;
import unnamed.PreferenceProperties;
import unnamed.QueueHandler;
import unnamed.RoomManager;
import unnamed.ServerGroupManager;
import unnamed.Communicator;
import unnamed.MessageStatusWindow;
import unnamed.TopicManager;
import unnamed.WebStartManager;

/**
 * The client's start and the controller of its session. main takes the arguments the Web Start
 * files pass (server=host:port, help_codebase=url, usessl=true|false, each name=value kept
 * through WebStartManager.setProperty), sets the look and feel, tries the native library, starts
 * the task queue and opens the login dialog with the servers and the last user (the local
 * logon.properties; with auto-logon it logs in by itself). When the dialog closes logged in, the
 * session starts: the hidden root frame, ChatClient and its init, the topics, the contact list
 * manager, the topic router, the rooms, then ChatClient.hideFrame shows the contact list and
 * joins the automatic rooms. A lost connection is shown in the contact list; ChatClient then
 * logs in again (relogin), which says the connection was lost and retries until the server
 * answers. The contact list's File menu logs out (logout) or quits. The status setters
 * setStatusCode, setStatusMessage, setLastNonIdleStatus and setStatusIconPath (called by the
 * status strip) keep the user's status code, text, last status that was not idle and status icon.
 */
public class iIM {

    /**
     * The client's strings, loaded once with the class.
     */
    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.client");

    /** The running client; its class is the one the client's resources are loaded through. */
    public static iIM instance = null;
    /**
     * Made anew by each startSession around the new ChatClient; null before the first login.
     */
    public static LoginHandler loginHandler = null;
    public static QueueHandler queueHandler = null;
    public static String notConnectedMessage = bundle.getString("Not_connected");

    /** Milliseconds between two attempts of relogin. */
    static int retryDelay = 3000;

    /**
     * Built once by the first startSession and kept across sessions; every session's ChatClient,
     * router and chat frames get it.
     */
    private static MainFrame root = null;
    private static ChatClient client = null;
    /**
     * Made once and kept: endSession only resets it, and each startSession initializes it again.
     */
    private static BuddyListManager buddyList = null;
    /**
     * Null between sessions because endSession drops it, so callers of getRouter must allow for
     * null.
     */
    private static MessageRouter router = null;
    /**
     * Set only by showContactList and never cleared here, so after the first showing it stays
     * true.
     */
    private static boolean contactListShown = false;

    /** What the last login used, for relogin. */
    private static String server = null;
    private static String user = null;
    private static String password = null;
    private static boolean useSsl = false;

    private static String lastNonIdleStatus = null;

    public static iIM getInstance() {
        return instance;
    }

    /**
     * Each argument splits at its first '=': "server=host:9909" gives server and host:9909, and
     * "a=b=c" gives a and b=c. An argument without '=', or starting with it, is ignored.
     */
    public static void main(String[] args) {
        instance = new iIM();
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0)
                WebStartManager.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        // Only the value true, in any case, turns SSL-only on; a missing argument leaves it off.
        AppConfig.sslOnly = "true".equalsIgnoreCase(WebStartManager.getProperty("usessl"));
        LafUtils.setSystemLaf();
        JNILink.loadJNILibraryNoPath();
        // The dialog is built on the event thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showLogin(true);
            }
        });
    }

    /**
     * The login dialog with the servers (the server argument, then the last one) and the last
     * user; with the saved auto-logon, when allowed, it connects at once.
     */
    static void showLogin(boolean allowAuto) {
        Properties logon = PreferenceProperties.loadLogon();
        // Auto-logon needs autologon exactly "true" (case matters), a saved password and no
        // restricted logon. logout and a failed connect pass false, so a bad saved login does not
        // repeat itself.
        boolean auto = allowAuto && "true".equals(logon.getProperty("autologon"))
                && logon.getProperty("password") != null && !AppConfig.restrictedLogon;
        // the server of the auto-logon first, else the server argument first
        Vector servers = new Vector();
        String arg = WebStartManager.getProperty("server");
        String last = logon.getProperty("server");
        // Example: argument a:1 and saved b:2 give b:2, a:1 with auto-logon, else a:1, b:2. A
        // server is never listed twice.
        if (last != null && auto)
            servers.addElement(last);
        if (arg != null && !servers.contains(arg))
            servers.addElement(arg);
        if (last != null && !servers.contains(last))
            servers.addElement(last);
        // Used only when neither the argument nor the saved logon names a server.
        if (servers.isEmpty())
            servers.addElement("localhost:9909");
        String[] list = new String[servers.size()];
        servers.copyInto(list);
        LoginDialog d = newDialog(auto);
        d.setServers(list);
        d.setUserName(logon.getProperty("user", ""));
        if (auto) {
            d.setPassword(logon.getProperty("password"));
            d.setAutoLogon(true);
        }
        d.prepareForShow();
        d.setVisible(true);
        // connect tries only while the dialog is displayable, so it is started after the dialog
        // has been shown.
        if (auto)
            connect(d, false);
    }

    /** A login dialog that starts the session when it closes logged in. */
    private static LoginDialog newDialog(boolean connecting) {
        final LoginDialog d = new LoginDialog(connecting);
        d.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                // A dialog closed without a session, cancelled or failed, starts nothing.
                if (AppConfig.session == null)
                    return;
                // Kept for relogin, which fills its dialog with them; the password stays in memory
                // for the whole run.
                server = d.getServerName();
                user = d.getUserName();
                password = d.getPassword();
                useSsl = d.isUseSsl();
                startSession();
            }
        });
        return d;
    }

    /** Runs on the event thread once the login succeeded. */
    static void startSession() {
        if (root == null)
            root = new MainFrame();
        client = new ChatClient(root);
        loginHandler = new LoginHandler(client);
        queueHandler = new QueueHandler();
        // The rights go into AppConfig.environment before client.init and the contact list are
        // built.
        readPrivileges();
        client.init();
        TopicManager.reload();
        if (buddyList == null)
            buddyList = new BuddyListManager(client);
        buddyList.initialize();
        router = new MessageRouter(client, root);
        router.start();
        buddyList.processPendingEvents();
        // after the rooms are read (the task queue runs one task at a time, in order)
        AppConfig.taskQueue.addRunnable(new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        client.hideFrame(0);
                        // Only from here does startConference open a window; earlier requests wait
                        // among the pending groups.
                        ChatClient.started = true;
                    }
                });
            }
        });
    }

    /**
     * The login's Config does not carry the user's rights: the server is asked for them (what
     * it refuses, or a failure, reads as no right).
     */
    private static void readPrivileges() {
        Config c = AppConfig.environment;
        ConnectionFactory cf = AppConfig.session;
        try {
            // A failure stops at the first refused call: rights read before it are kept, and the
            // rest keep what the Config already held.
            c.adminPriv = cf.checkAdminACL(null);
            c.topicAddDelPriv = cf.checkTopicsAddDelACL(null);
            c.sendAlertsPriv = cf.checkSendAlertsACL(null);
            c.roomsAddDelPriv = cf.checkRoomsAddDelACL(null);
            c.saveSettingsPriv = cf.checkSaveUserSettingsACL(null);
            c.watchPriv = cf.checkWatchACL(null);
        } catch (CollaborationException e) {
            AppConfig.log("iIM: reading the user's rights: " + e);
        }
    }

    /** The windows of the session go; the contact list stays for the next session. */
    private static void endSession() {
        // From now on startConference queues its users until the next session has started.
        ChatClient.started = false;
        if (buddyList != null)
            buddyList.reset();
        if (router != null)
            router.closeTopicView();
        // getRouter returns null until the next startSession.
        router = null;
    }

    /** Logs out and shows the login dialog. */
    public static void logout() {
        if (client != null && AppConfig.session != null)
            client.disconnectAll();
        endSession();
        // false: no auto-logon after a logout, or the client would log straight back in.
        showLogin(false);
    }

    public static void quit() {
        if (client != null && AppConfig.session != null)
            client.disconnectAll();
        // Beans are closed before the JVM ends; System.exit does not return.
        BeanRegistry.closeBeans();
        System.exit(0);
    }

    /**
     * After the connection was closed (ChatClient.restartConnection): logs in again as the last
     * login did, every retryDelay milliseconds until the server answers; Cancel quits.
     */
    public static void relogin(final boolean restricted) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Set before the dialog opens; showLogin refuses auto-logon while it is true.
                AppConfig.restrictedLogon = restricted;
                endSession();
                final LoginDialog d = newDialog(true);
                d.setTitle(bundle.getString("Reconnecting"));
                // Only the last login's server is offered, with its user, password and SSL choice.
                d.setServers(new String[] { server });
                d.setUserName(user);
                d.setPassword(password);
                d.setUseSsl(useSsl);
                d.setAutoLogon(ClientEnv.autoLogon);
                d.prepareForShow();
                d.setVisible(true);
                JDialog notice = new JOptionPane(bundle.getString("Connection_lost"),
                        JOptionPane.WARNING_MESSAGE).createDialog(d, d.getTitle());
                // createDialog makes a modal dialog; made modeless here, showing it does not
                // block, and connect starts at once.
                notice.setModal(false);
                notice.setVisible(true);
                connect(d, true);
            }
        });
    }

    /**
     * Logs in with what the connecting dialog holds, off the event thread: with retry again every
     * retryDelay milliseconds while the dialog is open; without, a failure is shown and the login
     * dialog opens, so that the user may change what was saved.
     */
    private static void connect(final LoginDialog d, final boolean retry) {
        // A separate thread, since each login attempt waits on the server and the event thread
        // must stay free.
        new Thread(new Runnable() {
            public void run() {
                ClientState.useSsl = d.isUseSsl();
                // Closing the dialog ends the retries; without retry only one attempt is made.
                while (d.isDisplayable()) {
                    // null means logged in.
                    final String error = d.connect();
                    if (error == null || !retry) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (error != null)
                                    JOptionPane.showMessageDialog(d, error);
                                // Closing starts the session through newDialog's listener when the
                                // login succeeded. On a failure a fresh dialog opens without
                                // auto-logon, so a wrong saved password is not tried again.
                                d.closeDialog(false);
                                if (error != null)
                                    showLogin(false);
                            }
                        });
                        return;
                    }
                    AppConfig.log("relogin: " + error);
                    try {
                        // With the default of 3000 ms there is one attempt about every three
                        // seconds, plus the time each attempt took.
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e) {
                        // An interrupt ends the retries without a message.
                        return;
                    }
                }
            }
        }, "iIM-Connect").start();
    }

    /** The connection was lost: every contact's presence is unknown until the next login. */
    public static void handleDisconnect() {
        AppConfig.log(bundle.getString("Connection_lost"));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Before the contact list was first shown there is nothing to mark.
                if (contactListShown)
                    buddyList.setAvailable(false);
            }
        });
    }

    /**
     * A window of the client was closed: when none is showing and there is no tray icon to
     * show them again, the client quits.
     */
    public static void windowClosed() {
        // Checked later on the event thread, after the current event is done.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (buddyList != null && buddyList.isTrayIconVisible())
                    return;
                // Only Frames count: an open dialog alone does not keep the client running, and
                // hidden frames such as the root frame do not either.
                Frame[] frames = Frame.getFrames();
                for (int i = 0; i < frames.length; i++)
                    if (frames[i].isShowing())
                        return;
                quit();
            }
        });
    }

    public static void showContactList(boolean checkProvisioning) {
        // buddyList exists only once startSession has run.
        buddyList.showBuddyList(checkProvisioning);
        contactListShown = true;
    }

    /** The session's news router (topic messages reach it through ChatClient). */
    public static MessageRouter getRouter() {
        return router;
    }

    public static void joinRoom(Room room) {
        client.openRoomWindow(0, room);
    }

    /**
     * A conference with the users; asked for before the client started, it waits among the
     * pending groups, which the start opens.
     */
    public static void startConference(iIMPrincipal[] users) {
        // Before the start only the users' UIDs are kept.
        if (!ChatClient.started) {
            Vector uids = new Vector();
            for (int i = 0; i < users.length; i++)
                uids.addElement(users[i].getUID());
            RoomManager.getPendingGroups().add(uids);
            return;
        }
        new ChatFrame(root, ServerGroupManager.getServerName(), 0, users).setVisible(true);
    }

    /** The rooms named as the server groups the user is a member of. */
    public static void joinGroupRooms() {
        iIMGroup[] groups = ServerGroupManager.getGroupsFromServer(null);
        // A null answer joins nothing. A group's room is the room of the same name; groups without
        // one are skipped.
        for (int i = 0; groups != null && i < groups.length; i++) {
            if (!ServerGroupManager.isMemberOf(AppConfig.environment.me, groups[i]))
                continue;
            Room room = RoomManager.findRoom(groups[i].getName());
            if (room != null)
                joinRoom(room);
        }
    }

    public static void startChat(iIMUser[] users) {
        startConference(users);
    }

    /** Sends a copy of the message to the recipients the user picks. */
    public static void forward(Message m) {
        iIMPrincipal[] to = pickRecipients();
        // An empty pick sends nothing.
        if (to.length == 0)
            return;
        // The copy keeps subject, content type and body, but goes out as a new alert from the
        // user.
        QueueMsg copy = newAlert(m.getSubject());
        copy.setContentType(m.getContentType());
        copy.setBody(m.getBody());
        send(copy, to);
    }

    /** The recipients the user picks (groups expanded). */
    private static iIMPrincipal[] pickRecipients() {
        InviteUsersDialog picker = new InviteUsersDialog(root, null, Communicator.getContacts(), true);
        // Modal: setVisible blocks until the user is done, and the pick is read afterwards.
        picker.setModal(true);
        picker.setVisible(true);
        return picker.getExpandedRecipients();
    }

    private static QueueMsg newAlert(String subject) {
        QueueMsg m = new QueueMsg();
        m.setFrom(new iIMQueue(AppConfig.environment.me));
        m.setSubject(subject);
        m.setAlert(true);
        return m;
    }

    /** Sends the message to the users' queues, off the event thread. */
    private static void send(QueueMsg m, iIMPrincipal[] to) {
        Vector queues = new Vector();
        for (int i = 0; i < to.length; i++)
            queues.addElement(new iIMQueue((iIMUser) to[i]));
        MessageStore.deliverTo(queues, m);
        MessageStore.post(m);
    }

    public static void setStatusCode(int code) {
    }

    public static void setStatusMessage(String text) {
    }

    public static void setLastNonIdleStatus(String text) {
        lastNonIdleStatus = text;
    }

    public static void setStatusIconPath(String iconPath) {
    }

    public static String getLastNonIdleStatus() {
        return lastNonIdleStatus;
    }

    /** The topic settings changed: the news window is built again. */
    public void updateTopicSettings() {
        // Between sessions there is no router and nothing is rebuilt.
        if (router != null)
            router.refreshTopicView();
    }

    /** The session's contact list manager, which makes the user's rooms. */
    public static BuddyListManager getBuddyList() {
        return buddyList;
    }

    /**
     * Sends an alert (a poll, when poll: its choices given comma separated) to the recipients
     * the user picks, with the subject and text the user gives, and opens its status window,
     * where each recipient's row shows it sent, received and read (a poll's, the answers too).
     * A file given goes with the alert (extended HTML: the text under BODY, the file in FILES).
     */
    public static void sendAlert(boolean poll, File file) {
        iIMPrincipal[] to = pickRecipients();
        // Each question is asked only if the one before got an answer: no recipients, or a
        // cancelled subject, leaves text null and nothing is sent. An empty subject is not a
        // cancel.
        String subject = to.length == 0 ? null : JOptionPane.showInputDialog(root, bundle.getString("Alert_subject"));
        String text = subject == null ? null
                : JOptionPane.showInputDialog(root, bundle.getString(poll ? "Poll_choices" : "Alert_text"));
        if (text == null)
            return;
        QueueMsg m = newAlert(subject);
        // the recipients may reply (a poll's reply is its answer)
        m.setReplyAllowed(true);
        Vector users = AppConfig.toVector(to), answers = new Vector();
        if (poll) {
            // Choices split at commas and are trimmed, and empty ones vanish: "Yes, No,,Maybe"
            // gives Yes, No, Maybe.
            for (StringTokenizer t = new StringTokenizer(text, ","); t.hasMoreTokens();)
                answers.addElement(t.nextToken().trim());
            Hashtable body = new Hashtable();
            body.put(MessageContent.BODY, answers);
            m.setContentType("net/poll");
            m.setBody(body);
        } else if (file != null) {
            Hashtable body = new Hashtable();
            body.put(MessageContent.BODY, text);
            body.put(MessageContent.FILES, new Hashtable());
            m.setContentType("net/htmlex");
            m.setBody(body);
            // The array is sized from the file's length at this moment, and readFile fills it.
            byte[] bytes = new byte[(int) file.length()];
            HtmlSourceUtil.readFile(root, file, bytes);
            m.addAttachment(file.getName(), bytes);
        } else {
            m.setBody(text);
        }
        if (poll)
            new MessageStatusWindow(new Point(100, 100), m, users, answers);
        else
            new MessageStatusWindow(new Point(100, 100), m, users);
        send(m, to);
    }
}
