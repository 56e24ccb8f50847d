/*
 * Acts as the application context and as the connection and message listener of the IM client,
 * working on the shared ClientEnv, AppState and RoomManager state. init needs ClientEnv.session to
 * be set: it reloads settings or runs the startup scripts, starts services, sounds and beans, then
 * starts the queue connections with this object listening to each. Queue message events are handed
 * to the Swing thread through handler objects, and a lost connection is handled on a new thread.
 * disconnectAll tears the session down, and restartConnection runs it before logging in again.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionEvent;
import com.meltatra.im.net.ConnectionStatusListener;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerMessageListener;
import com.sun.im.desktop.util.MNamingContext;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * This class is the root object managing the client behaviour. It manages the
 * MainFrame and network connection of the IM client application.
 */

public class ChatClient extends MessengerAppContext implements ConnectionStatusListener, MessageListener {
    static SafeResourceBundle swingBundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
    static SafeResourceBundle clientBundle = new SafeResourceBundle("com.meltatra.im.client.client");
    public static boolean started = false;
    private MainFrame frame;
    /**
     * When true, the next init reloads settings and runs the scripts even if they were loaded
     * before, then clears the flag; disconnectAll clears it too.
     */
    public static boolean reloadPending = false;
    /**
     * While set, canStart refuses to start and sets retryDelay to 1000; markLoggedOut clears it.
     */
    public static boolean disabled = false;
    private boolean loggedOut = false;
    public static int retryDelay = 0;
    private static final int DEFAULT_SIZE = 12;
    /**
     * Shared by every call of showSettingsFor, so at most one settings dialog is tracked at a
     * time.
     */
    private static SettingsDialog settingsDialog = null;

    public ChatClient(MainFrame frame) {
        this.frame = frame;
        ClientEnv.debug("DEBUG: Client.<init>: Client Loaded");
        
        // Any failure to register or to fetch the context is printed, and the constructor still
        // returns normally.
        try {
            MNamingContext.bind("mbean.appcontext", this);
            
            MessengerAppContext.getAppContext();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void init() {
        ClientEnv.debug("DEBUG: Client.init()");
        ClientEnv.debug("## CURRENT NMS SERVER VERSION " + ClientEnv.session.getServerVersionDisplayString());
        // Registered here and removed again in disconnectAll before the session is closed.
        ClientEnv.session.addConnectionStatusListener(this);
        // On a reload the scripts run again regardless of ScriptRunner.loaded. On a first start
        // they run only if no scripts were loaded yet. In both cases they are skipped when scripts
        // are disabled.
        if (reloadPending) {
            ClientEnv.reloadSettings();
            if (!ClientEnv.scriptsDisabled) {
                final File workingDirectory = new File(ClientFiles.directory, "scripts");
                final File initScript = new File(workingDirectory, "scripts.txt");
                ScriptRunner.runScripts(initScript);
            }
            reloadPending = false;
        } else {
            if (!ScriptRunner.loaded && !ClientEnv.scriptsDisabled) {
                final File workingDirectory = new File(ClientFiles.directory, "scripts");
                final File initScript = new File(workingDirectory, "scripts.txt");
                ScriptRunner.runScripts(initScript);
            }
        }
        ClientEnv.initServices();
        ClientEnv.debug("\n\n" + AppState.getProperties());
        SoundManager.loadSounds();
        // The bean class list comes through getProperty, so a session value overrides a
        // configuration value, which overrides the user properties.
        BeanRegistry.setBeanClassNames(getProperty(BeanRegistry.beanPrefix + "classes"));
        BeanRegistry.loadBeans();
        // false keeps the current queue list rather than resetting it.
        connectQueues(false);
        PreferenceProperties.applyProperties(AppState.getProperties(), false);
        ClientFiles.load();
    }

    /**
     * Hides the main frame and joins the configured rooms.
     */
    public final void hideFrame(final int runMode) {
        frame.setVisible(false);
        joinAutoRooms(runMode);
    }

    public final void markLoggedOut() {
        loggedOut = true;
        disabled = false;
    }

    public final void connectionLost(final ConnectionEvent event) {
        ClientEnv.log("\n\n\n\n.... Connection Lost .... ", true);
        // handleDisconnect runs on the calling thread before the handler thread is started.
        iIM.handleDisconnect();
        // A new thread per event lets this callback return without waiting for the handler.
        new Thread(new ConnectionLostHandler(this, event)).start();
    }

    public final MainFrame getFrame() {
        return frame;
    }

    /** 
     * Closes all connections and logs in again.
     */
    public final void restartConnection() {
        disconnectAll();
        
        // The relogin flag is just the value of ClientEnv.restrictedMode.
        if(ClientEnv.restrictedMode) {
            iIM.relogin(true);
        } else {
            iIM.relogin(false);
        }
    }



    /**
     * Runs in this order: contacts are saved while the user is still known, the login handler logs
     * out, ClientEnv shuts down, windows close, then connections and the session are closed, with
     * ClientEnv.cleanup last.
     */
    public final void disconnectAll() {
        // Contacts go to local files only when the storage type of the user settings is negative.
        if (PreferenceProperties.getStorageType(ClientEnv.environment.userSettings) < 0)
            ClientFiles.saveContacts(ClientEnv.environment.me.getUID());

        if (iIM.loginHandler != null)
            iIM.loginHandler.logout();

        ClientEnv.shutdown(false, true);

        FrameRegistry.closeAll();

        // Stops all connections
        Connection connections[] = ConnectionManager.getConnections();
        // Closes each connection the manager holds, then below the connection the session finds
        // for each queue.
        for (int i = 0; i < connections.length; i++)
            ConnectionManager.closeConnection(connections[i]);

        final iIMQueue[] queues = AppState.getQueues();
        for (int i =0; i< queues.length ; i++) {
            ConnectionManager.closeConnection(ClientEnv.session.findConnection(queues[i]));
        }

        if (ClientEnv.session != null) {
            ClientEnv.session.removeConnectionStatusListener(this);
            ClientEnv.session.close();
        }
        // Cleared so that the next init does a normal start instead of a reload.
        reloadPending = false;
        ClientEnv.cleanup();
    }

    public final void updateAvailable(final ConnectionEvent event) {
    }

    public final void connectQueues(final boolean changeCanon) {
        ClientEnv.debug("   DEBUG: getQueueConnections()");
        if (changeCanon) {
            // With changeCanon the queue list is reset before it is read.
            AppState.resetQueues();
        }
        final iIMQueue[] queues = AppState.getQueues();
        // A queue whose connection is already started is skipped; the queues after it are still
        // listened to and started.
        for (int i = 0; i < queues.length; i++) {
            Connection connection = ConnectionManager.getConnection(queues[i]);
            //check if started already
            if (connection.isStarted()) {
                continue;
            }
            // Only connections not yet started get this object as listener, so calling
            // connectQueues again does not register it twice on them.
            connection.addChangeListener(this);
            ConnectionManager.startConnection(connection, false);
        }
    }

    /**
     * Shows the contact list if configured, joins the auto-join rooms, starts the
     * pending conferences and joins the group rooms.
     */
    private final void joinAutoRooms(final int runMode) {
        Properties p = AppState.getProperties();
        
        // The contact list opens if either the contact list or presence is enabled and the user
        // preference asks for it.
        if ((ClientEnv.contactListEnabled || ClientEnv.presenceEnabled) && PreferenceProperties.isShowBuddy(p)) {
            iIM.showContactList(false);
        }
        // Handles auto rooms
        if (ClientEnv.autoRoomsEnabled) {
            // The cache is refreshed only when there are auto rooms, so the lookups below see
            // current rooms.
            if (RoomManager.getAutoRooms().size() > 0) {
                RoomManager.refreshRooms();
            }
            for (final String rname : (List<String>) RoomManager.getAutoRooms()) {
                // Gets room from cached rooms
                final Room r = RoomManager.findRoom("room-" + rname);
                if (r != null) {
                    iIM.joinRoom(r);
                } else {
                    System.out.println("Room " + rname + " cannot be auto-joined - not found");
                }
            }
            // Each pending group is a list of user id strings. Each list starts one conference,
            // for example three ids give a conference of three principals.
            for (final List slist : (List<List>) RoomManager.getPendingGroups()) {
                final iIMPrincipal[] users = new iIMPrincipal[slist.size()];
                int count = 0;
                final Iterator iterator = slist.iterator();
                while (iterator.hasNext()) {
                    users[count++] = PrincipalUtil.getPrincipal((String) iterator.next());
                }
                iIM.startConference(users);
            }
            // Cleared after all are started, so a later call does not start the same conferences
            // again.
            RoomManager.getPendingGroups().clear();
        }
        // Handles Group rooms
        if (ClientEnv.groupRoomsEnabled && PreferenceProperties.isJoinGroupRooms(p)) {
            iIM.joinGroupRooms();
        }
    }

    /**
     * Returns false while disabled, setting retryDelay to 1000 for the caller; otherwise it
     * returns true and leaves retryDelay unchanged.
     */
    public static final boolean canStart() {
        if (disabled) {
            retryDelay = 1000;
            return false;
        }
        return true;
    }

    public final void onShutdown() {
    }

    public final void openWindow(final int runMode) {
        final ChatFrame cFrame = new ChatFrame(frame, ServerGroupManager.getServerName(), runMode);
        cFrame.setVisible(true);
    }

    public final void openRoomWindow(final int runMode, final Room room) {
        final ChatFrame cFrame = new ChatFrame(frame, ServerGroupManager.getServerName(), runMode, room);
        cFrame.setVisible(true);
    }

    /**
     * Display the Settings dialog.
     */
    
    public static final void showSettings() {
        showSettingsFor(AppState.getUser());
    }
    
    public static final void showSettingsFor(final iIMUser user) {
        ClientEnv.log("DEBUG: Client.showSettings()", true);
        //if settingsDialog is locked
        if (SettingsDialog.isLocked()) {
            if (settingsDialog != null) {
                settingsDialog.toFront();
                return;
            }
        }
        else {
            if (settingsDialog != null) {
                settingsDialog.closeDialog();
                settingsDialog = null;
            }
        }
        
        settingsDialog = new SettingsDialog(user);
        
        settingsDialog.setLocation(PreferenceProperties.getSettingsLocation(AppState.getProperties()));
        FrameRegistry.showWindow( settingsDialog, 
                          false,
                          true );
    }
    
    /**
     * The alert is shown before the message is stored in the alerts topic.
     */
    public static final void dispatchMessage(final Message m) {
        AlertHandler.showAlert(m);
        MessageRouter.storeMessage(m);
    }

    /**
     * Hands a queue message to the client's queue handler.
     */
    private static final void sendQueueMsg(final Message m) {
        // The message must be a QueueMsg; any other Message makes the cast throw
        // ClassCastException.
        iIM.queueHandler.addMessage((QueueMsg) m);
    }

    private static final void logReload(final Message msg) {
        ClientEnv.debug("   DEBUG: ****Getting Reload Msg");
    }

    // ----- MessageListener ----
    public final void messageAdded(final MessageEvent e) {
        ClientEnv.log("\n   DEBUG: @@@@@ Queue Message Received " + e.getMsgId(), true);
        // Handling moves to the Swing event thread, so this network callback returns at once.
        SwingUtilities.invokeLater(new MessageAddedHandler(this, e));
    }

    public final void messageDeleted(final MessageEvent e) {
        ClientEnv.debug("\n   DEBUG: #### Got Msg Deleted Event");
        SwingUtilities.invokeLater(new MessageDeletedHandler(this, e));
    }

    // ----- MessengerAppContext ----

    /**
     * Returns iIM user's ID
     */
    public final String getUserId() {
        return AppState.getUserId();
    }

    /**
     * Retrieve state variable from session, configuration or user properties,
     * in this order.
     *
     * @return property value or null if not found
     */
    public final String getProperty(final String key) {
        ClientEnv.debug("\n   DEBUG:query parameter " + key);
        String value = AppState.getSessionValue(key);
        if (value != null) {
            return value;
        }
        // A null default makes a missing configuration value fall through to the user properties.
        value = ClientEnv.getConfigValue(key, null);
        if (value != null) {
            return value;
        }
        return AppState.getProperties().getProperty(key);
    }

    /**
     * Returns displayname for uid
     */
    public final String getDisplayName(final String uid) {
        final iIMPrincipal p = PrincipalUtil.getPrincipal(uid);
        return p.getDisplayName();
    }

    /**
     * Displays specified URL in browser
     */
    public final void showURL(final String url, final String target) {
        ClientEnv.showUrl(url, target);
    }

    public final void setUserPreference(final String appId, final String key, final String value) {
        final Properties p = AppState.getProperties();
        // Preferences share the user properties under appId.key. For example, appId notes and key
        // color give notes.color, the same key getUserPreference reads.
        p.put(appId + "." + key, value);
    }

    public final String getUserPreference(final String appId, final String key, final String defaultValue) {
        final Properties p = AppState.getProperties();
        String value = p.getProperty(appId + "." + key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    public final void addMessageListener(final String id, final MessengerMessageListener l) {
        BeanRegistry.addMessageListener(id, l);
    }

    public final void addMessageListener(final MessengerMessageListener l) {
        BeanRegistry.addGenericListener(l);
    }

    public final void displayAlert(final String from, final String subject, final String body) {
        // This alert is only shown; unlike dispatchMessage, it is not stored.
        final Message alertMsg = new QueueMsg();
        if (from != null) {
            // The sender is qualified with the user's domain; with no sender the message has no
            // from address.
            String from_userid = StringUtility.appendDomainToAddress(from, AppState.getDomain());
            alertMsg.setFrom(new iIMQueue(from_userid));
        }
        alertMsg.setSubject(subject);
        alertMsg.setBody(body);
        AlertHandler.showAlert(alertMsg);
    }

    /**
     * These package accessors let the handler classes read the private state of a client.
     */
    static final boolean isLoggedOut(final ChatClient client) {
        return client.loggedOut;
    }

    static final MainFrame frameOf(final ChatClient client) {
        return client.frame;
    }

    /**
     * Reload messages are only logged.
     */
    static final void reloadMessage(final Message msg) {
        logReload(msg);
    }

    static final void enqueueMessage(final Message m) {
        sendQueueMsg(m);
    }
}
