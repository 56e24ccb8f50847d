package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.UserStatusListener;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The contact list window, the "Communicator". Its tree holds the folders of the user's
 * contacts, kept in the user's settings (contacts.groups: the folder names; contacts.group.NAME:
 * the UIDs in the folder, a server group's with the prefix "g:"), which go to the server, or to
 * the client's files when the storage type is negative. The presence of every user in it is
 * watched through the connection; the status strip (statusView) and its menu set the user's own
 * presence. A second tab lists the user's rooms. It owns the idle check (IdleChecker). The
 * communicator of the session is current; a double click starts a chat or joins a room, the
 * Delete key removes the selected contacts. The File menu logs out or quits; it also makes a room,
 * and makes, subscribes to and removes a news channel (a topic), which everyone may write to.
 */
public class Communicator extends JFrame implements UserStatusListener, UserEventHandler, ActionListener {

    static SafeResourceBundle bundle =
        new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");

    /**
     * GROUPS holds the folder names separated by commas. GROUP plus a folder name holds that
     * folder's UIDs. A folder name must not contain a comma, or it splits in two when read back.
     */
    static final String GROUPS = "contacts.groups";
    static final String GROUP = "contacts.group.";

    /** The communicator of the session: presence changes and added contacts reach its tree. */
    static Communicator current = null;

    StatusView statusView;
    /**
     * The root is hidden. Its children are folders (type 1), their children are users (4) or
     * server groups (2), and a group's children are its members (4).
     */
    DefaultTreeModel contacts = new DefaultTreeModel(new ContactNode(null, 0));
    JTree tree = new JTree(contacts);
    JList roomList = new JList();
    JButton addButton = new JButton(bundle.getString("Add_Contact"));
    JPopupMenu statusMenu = new JPopupMenu();
    JMenuItem onlineItem = new JMenuItem(bundle.getString("Online"));
    JMenuItem awayItem = new JMenuItem(bundle.getString("Away"));
    JMenuItem extendedAwayItem = new JMenuItem(bundle.getString("Extended_Away"));
    JMenuItem offlineItem = new JMenuItem(bundle.getString("Offline"));
    JMenuItem settingsItem = new JMenuItem(bundle.getString("Settings"));
    JMenuItem newsItem = new JMenuItem(bundle.getString("News"));
    JMenuItem newRoomItem = new JMenuItem(bundle.getString("New_Room"));
    JMenuItem newTopicItem = new JMenuItem(bundle.getString("New_Topic"));
    JMenuItem subscribeTopicItem = new JMenuItem(bundle.getString("Subscribe_Topic"));
    JMenuItem removeTopicItem = new JMenuItem(bundle.getString("Remove_Topic"));
    JMenuItem logoutItem = new JMenuItem(bundle.getString("Log_Out"));
    JMenuItem exitItem = new JMenuItem(bundle.getString("Exit"));

    private boolean stopped = false;
    private IdleChecker idleChecker = null;
    /**
     * previousCode and previousText are what revertPreviousStatus returns to. They change only
     * when the code changes, not when only the text does.
     */
    private int statusCode = UserStatus.STATUS_ON;
    private String statusText = bundle.getString("Online");
    private int previousCode = UserStatus.STATUS_ON;
    private String previousText = statusText;
    /**
     * Kept in the same order as roomList, so a list index picks the room.
     */
    private Room[] rooms = new Room[0];

    public Communicator() {
        super(bundle.getString("Communicator"));
        current = this;
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new BuddyTreeCellRenderer());
        ToolTipManager.sharedInstance().registerComponent(tree);
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (e.getClickCount() != 2 || path == null)
                    return;
                ContactNode node = (ContactNode) path.getLastPathComponent();
                // Only user nodes start a chat; a double click on a folder or a group starts
                // nothing.
                if (node.getNodeType() == 4)
                    iIM.startChat(new iIMUser[] { (iIMUser) node.getUserObject() });
            }
        });
        tree.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Users who may not add contacts cannot remove them either.
                if (e.getKeyCode() == KeyEvent.VK_DELETE && AccessControl.canAddContacts())
                    removeSelected();
            }
        });
        roomList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int index = roomList.locationToIndex(e.getPoint());
                // locationToIndex gives -1 on an empty list; the index is also checked against
                // rooms.
                if (e.getClickCount() == 2 && index >= 0 && index < rooms.length)
                    iIM.joinRoom(rooms[index]);
            }
        });

        JPanel contactsTab = new JPanel(new BorderLayout());
        contactsTab.add(new JScrollPane(tree), BorderLayout.CENTER);
        contactsTab.add(addButton, BorderLayout.SOUTH);
        // The right is read once, when the window is built.
        addButton.setEnabled(AccessControl.canAddContacts());
        addButton.addActionListener(this);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(bundle.getString("Contacts"), contactsTab);
        tabs.addTab(bundle.getString("Rooms"), new JScrollPane(roomList));
        statusView = new StatusView(this);
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(statusView, BorderLayout.SOUTH);

        statusMenu.add(onlineItem);
        statusMenu.add(awayItem);
        statusMenu.add(extendedAwayItem);
        statusMenu.add(offlineItem);
        onlineItem.addActionListener(this);
        awayItem.addActionListener(this);
        extendedAwayItem.addActionListener(this);
        offlineItem.addActionListener(this);

        JMenu fileMenu = new JMenu(bundle.getString("File"));
        fileMenu.add(settingsItem);
        fileMenu.add(newsItem);
        fileMenu.add(newRoomItem);
        fileMenu.add(newTopicItem);
        fileMenu.add(subscribeTopicItem);
        fileMenu.add(removeTopicItem);
        newRoomItem.addActionListener(this);
        newTopicItem.addActionListener(this);
        subscribeTopicItem.addActionListener(this);
        removeTopicItem.addActionListener(this);
        fileMenu.add(logoutItem);
        settingsItem.addActionListener(this);
        fileMenu.add(exitItem);
        newsItem.addActionListener(this);
        logoutItem.addActionListener(this);
        exitItem.addActionListener(this);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        setJMenuBar(menuBar);
        // closed, it is hidden; the client quits when nothing is left to show it again
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                iIM.windowClosed();
            }
        });

        setSize(240, 420);
        // Hiding instead of disposing keeps the tree and its listeners for when the window is
        // shown again.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        statusView.setOnlineStatus(statusText);
        // start registers with AppConfig.session, which must already be set when a communicator is
        // built.
        start();
    }

    /** Watches the contacts through the connection, fills the tabs and starts the idle check. */
    private void start() {
        // Cleared so that after prepareReset a new session's idle check can run again.
        stopped = false;
        // prepareReset removes this listener; each start after it adds the listener once more.
        AppConfig.session.addUserStatusListener(this);
        loadContacts();
        refresh();
        if (ClientEnv.idleStatusEnabled) {
            // Each start makes a new checker. Any older checker then sees isStopped as true,
            // because it is no longer idleChecker.
            idleChecker = new IdleChecker(this);
            // As a daemon thread it does not keep the JVM running on exit.
            idleChecker.setDaemon(true);
            idleChecker.start();
        }
    }

    /** The user logged in, who owns what he creates. */
    static iIMPrincipal getCurrentPrincipal() {
        return AppState.getLocalUser();
    }

    /**
     * Asked by the idle check from its own thread: true once the communicator stopped, and for
     * an idle check that another one replaced.
     */
    static boolean isStopped(Communicator communicator) {
        return communicator.stopped || Thread.currentThread() != communicator.idleChecker;
    }

    /** The user's own status: 1 online, 2 offline, 3 away, 4 idle. */
    int getStatusCode() {
        return statusCode;
    }

    String getStatusText() {
        return statusText;
    }

    /** Sets the user's own status on the server, which tells those who watch him. */
    void setStatus(int code, String text) {
        // A new text with the same code keeps the saved previous status. Example: online, then
        // away "lunch", then away "meeting": previous is still online.
        if (code != statusCode) {
            previousCode = statusCode;
            previousText = statusText;
        }
        // Stored before the server call, so the local status changes even when the call fails.
        statusCode = code;
        statusText = text;
        try {
            AppConfig.session.setUserStatus(code, text);
        } catch (CollaborationException e) {
            AppConfig.log("Communicator.setStatus: " + e);
        }
    }

    /** Shows the status in the status strip and sets it. */
    private void showStatus(int code, String text) {
        // Any code other than on, off and away, idle for one, is shown as extended away.
        switch (code) {
        case UserStatus.STATUS_ON:
            statusView.setOnlineStatus(text);
            break;
        case UserStatus.STATUS_OFF:
            statusView.setOfflineStatus(text);
            break;
        case UserStatus.STATUS_AWAY:
            statusView.setAwayStatus(text);
            break;
        default:
            statusView.setExtendedAwayStatus(text);
        }
        setStatus(code, text);
    }

    /** The status menu, at the point of the status strip. */
    void showStatusMenu(Point point) {
        statusMenu.show(statusView, point.x, point.y);
    }

    /** The same status with another text. */
    void setStatusMessage(String text) {
        showStatus(statusCode, text);
    }

    void revertPreviousStatus() {
        // showStatus saves the current status as previous when the code differs, so reverting
        // twice goes back and forth between two statuses.
        showStatus(previousCode, previousText);
    }

    /**
     * Without the connection every contact's presence is unknown and the strip says so; with it
     * again the user's status is set and the contacts watched again.
     */
    void setAvailable(boolean available) {
        if (available) {
            // Setting the same status again sends it to the server again; the previous status
            // stays, because the code is unchanged.
            showStatus(statusCode, statusText);
            watch(userIds((ContactNode) contacts.getRoot()));
            return;
        }
        statusView.setDisconnectedStatus(bundle.getString("Disconnected"));
        // Every node loses its status, folders included, and nodeChanged redraws each one.
        Enumeration nodes = ((ContactNode) contacts.getRoot()).depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            ContactNode node = (ContactNode) nodes.nextElement();
            node.setStatus(null);
            contacts.nodeChanged(node);
        }
    }

    /** Reads the rooms again and draws the tree again. */
    void refresh() {
        // rooms and the list are replaced together, so an index in one is an index in the other.
        rooms = (Room[]) RoomManager.getRooms().toArray(new Room[0]);
        Vector names = new Vector(rooms.length);
        for (int i = 0; i < rooms.length; i++)
            names.addElement(rooms[i].getName());
        roomList.setListData(names);
        tree.repaint();
    }

    /**
     * The server groups changed (their UIDs, with or without the prefix "g:"): their nodes get
     * the members the server gives now, who are then watched; a message, if any, is shown.
     */
    void updateGroups(String[] groups, String message) {
        Vector uids = new Vector();
        Enumeration nodes = ((ContactNode) contacts.getRoot()).depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            ContactNode node = (ContactNode) nodes.nextElement();
            // Only server group nodes (type 2) are compared; for other nodes the loop condition
            // ends at once.
            for (int i = 0; node.getNodeType() == 2 && i < groups.length; i++) {
                String uid = ((iIMPrincipal) node.getUserObject()).getUID();
                // Case is ignored, and the prefix is stripped from the given UID only; the node's
                // UID is compared as it is held.
                if (uid.equalsIgnoreCase(ServerGroupManager.stripGroupPrefix(groups[i]))) {
                    // The members are replaced, not merged. The walk is depth first, which visits
                    // a node after its children, and it reaches a group that sits in two folders
                    // in both.
                    node.removeAllChildren();
                    addMembers(node);
                    contacts.nodeStructureChanged(node);
                    // Only the members just added are collected, so only they are watched.
                    collectUserIds(node, uids);
                }
            }
        }
        // Runs even when no group matched; an empty array is then passed.
        watch((String[]) uids.toArray(new String[0]));
        if (message != null && message.length() > 0)
            JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Before the session ends: the idle check ends and the connection's changes no longer come. */
    void prepareReset() {
        stopped = true;
        // The session may already be gone; stopped is set first in any case, so the idle check
        // ends.
        if (AppConfig.session != null)
            AppConfig.session.removeUserStatusListener(this);
    }

    /** After the session ended: the window is emptied and hidden. */
    void completeReset() {
        ((ContactNode) contacts.getRoot()).removeAllChildren();
        // Needed because the root's children were removed directly, which sends the model no
        // event.
        contacts.reload();
        roomList.setListData(new Vector());
        setVisible(false);
    }

    /**
     * A new session: the server has the user online, so that is the status now and the one
     * before it is kept for revertPreviousStatus; the contacts are read and watched again.
     */
    void reinitialize() {
        current = this;
        // Unlike setStatus, the current status is saved as previous even when it is already
        // online.
        previousCode = statusCode;
        previousText = statusText;
        statusCode = UserStatus.STATUS_ON;
        statusText = bundle.getString("Online");
        statusView.setOnlineStatus(statusText);
        start();
    }

    void shutdown() {
        prepareReset();
        statusView.removeListeners();
        dispose();
        // Cleared only when no newer communicator has taken current.
        if (current == this)
            current = null;
    }

    /** A presence change from the connection's reader, handed to the event thread. */
    public void userStatusChange(UserEvent event) {
        // The reader thread must not touch Swing, so the event is queued for the event thread.
        SwingUtilities.invokeLater(new UserEventTask(this, event));
    }

    public void handleUserEvent(UserEvent event) {
        iIMUser user = PrincipalUtil.getUser(event.getUID());
        // The presence is stored even when the status is null; only the sound and the toast need
        // one.
        PresenceUpdater.updateStatus(user, event.getStatus());
        // a sound and, when the user asked for it, a toast at the bottom right of the screen tell
        // of the change
        if (event.getStatus() != null) {
            BuddyStatus status = new BuddyStatus(event.getStatus());
            SoundManager.playSound(status.isOnline() ? SoundManager.soundOnSound
                    : status.isAwayOrIdle() ? SoundManager.awaySound : SoundManager.soundOffSound);
            // Only the value 1 shows the toast; the sound has played either way.
            if (PreferenceProperties.getStatusChangeAlert(AppState.getSettings()) != 1)
                return;
            Rectangle screen = getGraphicsConfiguration().getBounds();
            // Example: on a 1920x1080 screen at 0,0 the toast is placed at 1700,1010.
            new PopupWindow(this, new JLabel(user.getDisplayName() + ": " + status.statusText),
                    new Point(screen.x + screen.width - 220, screen.y + screen.height - 70), Color.white);
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == addButton) {
            ContactPickerDialog picker = new ContactPickerDialog(this, new Vector(), true);
            // Modal, so setVisible waits until the picker is closed.
            picker.setModal(true);
            picker.setVisible(true);
        } else if (source == onlineItem) {
            showStatus(UserStatus.STATUS_ON, bundle.getString("Online"));
        } else if (source == awayItem) {
            showStatus(UserStatus.STATUS_AWAY, bundle.getString("Away"));
        } else if (source == extendedAwayItem) {
            // The extended away item sets the idle code, which showStatus shows as extended away.
            showStatus(UserStatus.STATUS_IDLE, bundle.getString("Extended_Away"));
        } else if (source == offlineItem) {
            showStatus(UserStatus.STATUS_OFF, bundle.getString("Offline"));
        } else if (source == settingsItem) {
            ChatClient.showSettings();
        } else if (source == newsItem) {
            iIM.getRouter().showTopicView();
        } else if (source == newRoomItem) {
            String name = JOptionPane.showInputDialog(this, bundle.getString("Room_Name"));
            // null means the input was canceled; an empty name is still passed on.
            if (name != null)
                iIM.getBuddyList().addRoom(name, "", DestinationAccessControlList.WRITE, true);
        } else if (source == newTopicItem) {
            String name = JOptionPane.showInputDialog(this, bundle.getString("Topic_Name"));
            if (name != null)
                iIM.getRouter().addTopic(name, getCurrentPrincipal().getServer(), DestinationAccessControlList.WRITE);
        } else if (source == subscribeTopicItem) {
            Topic topic = chooseTopic();
            try {
                if (topic != null) {
                    // When subscribeTopic throws, the topic is neither attached nor are the views
                    // refreshed.
                    TopicManager.subscribeTopic(topic);
                    // its messages reach the news window through the topic's connection
                    iIM.getRouter().attachTopic(topic);
                    iIM.getRouter().refreshViews(true);
                }
            } catch (CollaborationException x) {
                AppConfig.log("Communicator: subscribing " + topic + ": " + x);
            }
        } else if (source == removeTopicItem) {
            Topic topic = chooseTopic();
            if (topic != null)
                iIM.getRouter().removeTopic(topic);
        } else if (source == logoutItem) {
            iIM.logout();
        } else if (source == exitItem) {
            iIM.quit();
        }
    }

    /** A news channel the user chooses by name among those on the server (not the local alerts), or null. */
    private Topic chooseTopic() {
        TopicManager.registerAllTopics();
        Topic[] all = TopicManager.getAllTopics();
        Vector topics = new Vector();
        Vector names = new Vector();
        for (int i = 0; i < all.length; i++) {
            // The alerts topic is left out, so it can be neither subscribed to nor removed from
            // here.
            if (!all[i].getUID().equals(TopicManager.alertsTopicId)) {
                topics.addElement(all[i]);
                names.addElement(all[i].getName());
            }
        }
        Object[] choices = names.toArray();
        Object chosen = JOptionPane.showInputDialog(this, bundle.getString("Topic_Name"), getTitle(),
                JOptionPane.QUESTION_MESSAGE, null, choices, choices.length > 0 ? choices[0] : null);
        // Cancel gives null. Topics with the same name resolve to the first of them, because
        // indexOf finds the first match.
        return chosen == null ? null : (Topic) topics.elementAt(names.indexOf(chosen));
    }

    /**
     * Adds the principals to the folder selected in the tree (else the first) unless they are
     * in it, saves the contacts and watches the users added.
     */
    void addContacts(iIMPrincipal[] principals) {
        // There must be at least one folder here; a missing GROUPS key yields one default folder.
        ContactNode folder = (ContactNode) ((ContactNode) contacts.getRoot()).getChildAt(0);
        TreePath selected = tree.getSelectionPath();
        // Any selection below the root picks its folder, the second path element, even when a user
        // or a member is selected.
        if (selected != null && selected.getPathCount() > 1)
            folder = (ContactNode) selected.getPathComponent(1);
        Vector uids = new Vector();
        for (int i = 0; i < principals.length; i++) {
            // Duplicates are checked only within the target folder, case ignored; the same UID may
            // be in other folders too.
            if (contains(folder, principals[i].getUID()))
                continue;
            ContactNode node = contactNode(principals[i]);
            contacts.insertNodeInto(node, folder, folder.getChildCount());
            // For a group node this collects its members too, so they are watched as well.
            collectUserIds(node, uids);
        }
        tree.expandPath(new TreePath(folder.getPath()));
        saveContacts();
        watch((String[]) uids.toArray(new String[0]));
    }

    /** The users and server groups in the session's contact list folders. */
    public static Vector getContacts() {
        Vector all = new Vector();
        // Needs current to be set. Only the direct children of folders are returned, not the
        // members of groups.
        ContactNode root = (ContactNode) current.contacts.getRoot();
        for (int i = 0; i < root.getChildCount(); i++)
            for (int j = 0; j < root.getChildAt(i).getChildCount(); j++)
                all.addElement(((ContactNode) root.getChildAt(i).getChildAt(j)).getUserObject());
        return all;
    }

    /** Removes the contacts selected in their folders (Delete key) and saves the contacts. */
    void removeSelected() {
        TreePath[] selected = tree.getSelectionPaths();
        for (int i = 0; selected != null && i < selected.length; i++)
            if (selected[i].getPathCount() == 3)
                contacts.removeNodeFromParent((ContactNode) selected[i].getLastPathComponent());
        // Saved even when nothing was removed.
        saveContacts();
    }

    /** Builds the tree from the user's settings (one folder when none is kept) and watches it. */
    private void loadContacts() {
        ContactNode root = (ContactNode) contacts.getRoot();
        root.removeAllChildren();
        Properties settings = AppState.getProperties();
        // Folder names are trimmed, so " Work" and "Work" read the same key.
        StringTokenizer folders = new StringTokenizer(settings.getProperty(GROUPS, bundle.getString("Contacts")), ",");
        while (folders.hasMoreTokens()) {
            String name = folders.nextToken().trim();
            ContactNode folder = new ContactNode(name, 1);
            root.add(folder);
            // A missing or empty key leaves the folder empty.
            StringTokenizer uids = new StringTokenizer(settings.getProperty(GROUP + name, ""), ",");
            while (uids.hasMoreTokens()) {
                String uid = uids.nextToken().trim();
                // a user the server cannot look up is shown by the name in his UID
                iIMPrincipal p = uid.startsWith(ServerGroupManager.GROUP_PREFIX)
                    ? PrincipalUtil.findPrincipal(uid) : PrincipalUtil.getUser(uid);
                // A principal that is not found is left out, and the next save drops it from the
                // settings.
                if (p != null)
                    folder.add(contactNode(p));
            }
        }
        // reload is needed because the nodes were added directly, not through the model.
        contacts.reload();
        for (int i = 0; i < root.getChildCount(); i++)
            tree.expandPath(new TreePath(((ContactNode) root.getChildAt(i)).getPath()));
        watch(userIds(root));
    }

    /** Puts the tree into the user's settings and saves them where the storage type says. */
    private void saveContacts() {
        Properties settings = AppState.getProperties();
        ContactNode root = (ContactNode) contacts.getRoot();
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < root.getChildCount(); i++) {
            ContactNode folder = (ContactNode) root.getChildAt(i);
            StringBuffer uids = new StringBuffer();
            for (int j = 0; j < folder.getChildCount(); j++) {
                ContactNode node = (ContactNode) folder.getChildAt(j);
                if (j > 0)
                    uids.append(',');
                // Groups are written with the prefix so that loadContacts reads them as groups
                // again; their members are not written.
                if (node.getNodeType() == 2)
                    uids.append(ServerGroupManager.GROUP_PREFIX);
                uids.append(((iIMPrincipal) node.getUserObject()).getUID());
            }
            // A folder gone from the tree keeps its old key, but loadContacts reads only the
            // folders listed in GROUPS.
            settings.setProperty(GROUP + folder.getUserObject(), uids.toString());
            if (i > 0)
                names.append(',');
            names.append(folder.getUserObject());
        }
        settings.setProperty(GROUPS, names.toString());
        // Negative: written to the local file at once. Otherwise queued on the task queue, which
        // initServices must have started.
        if (PreferenceProperties.getStorageType(settings) < 0)
            ClientFiles.saveContacts(AppState.getUserId());
        else
            AppConfig.taskQueue.addRunnable(new SaveUserPropertiesTask(AppState.getUser(), settings, false));
    }

    /** A user node, or a server group node with its members below it. */
    private ContactNode contactNode(iIMPrincipal p) {
        // A principal that is neither a user nor a group is looked up as a user by its UID.
        if (!(p instanceof iIMGroup))
            return new ContactNode(p instanceof iIMUser ? p : PrincipalUtil.getUser(p.getUID()), 4);
        ContactNode node = new ContactNode(p, 2);
        addMembers(node);
        return node;
    }

    private void addMembers(ContactNode groupNode) {
        iIMUser[] members = ServerGroupManager.getUsersOfGroup(((iIMPrincipal) groupNode.getUserObject()).getUID());
        // A null member list leaves the group without children.
        for (int i = 0; members != null && i < members.length; i++)
            groupNode.add(new ContactNode(members[i], 4));
    }

    private static boolean contains(ContactNode folder, String uid) {
        for (int i = 0; i < folder.getChildCount(); i++)
            if (uid.equalsIgnoreCase(((iIMPrincipal) ((ContactNode) folder.getChildAt(i)).getUserObject()).getUID()))
                return true;
        return false;
    }

    private static void collectUserIds(ContactNode from, Vector uids) {
        Enumeration nodes = from.depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            ContactNode node = (ContactNode) nodes.nextElement();
            if (node.getNodeType() == 4)
                uids.addElement(((iIMPrincipal) node.getUserObject()).getUID());
        }
    }

    private static String[] userIds(ContactNode from) {
        Vector uids = new Vector();
        collectUserIds(from, uids);
        return (String[]) uids.toArray(new String[0]);
    }

    /** The users' presence is asked for, and watched, in the background. */
    private void watch(String[] uids) {
        // A new thread for each call, so the event thread does not wait for the server.
        new Thread(new UpdateUserStatusRunnable(this, uids, true), "watch").start();
    }
}
