package unnamed;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomConnection;
import com.meltatra.im.net.RoomListener;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.TimeoutException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * A chat or conference in a room: the room connection, the transcript, the participants, who
 * comes and goes, moderation with the moderator's approval queue, invitations and the
 * session's toolbar. A new conference gets a temporary room of its own. The session is the
 * beans' container; beans hear the room through getConferenceListeners.
 * join, leave, sendMessage, sendTyping, invite and moderate talk to the server on the calling
 * thread, so they are called off the event thread (the toolbar queues them on
 * AppConfig.taskQueue); what the room sends is handled there too.
 */
public class ChatSession extends JPanel implements MessengerContainer, RoomListener {

    private static SafeResourceBundle resources = Resources.chatBundle;

    static final String MODERATED = "MODERATED";

    JButton inviteButton = new JButton(resources.getString("ChatSession_invite"));
    JButton moderateButton = new JButton(resources.getString("ChatSession_moderate"));
    JButton approvalButton = new JButton(resources.getString("ChatSession_approval"));
    JButton participantsButton = new JButton(resources.getString("ChatSession_participants"));
    JButton transcriptButton = new JButton(resources.getString("ChatSession_transcript"));
    JButton leaveButton = new JButton(resources.getString("ChatSession_leave"));
    private JPopupMenu popup = new JPopupMenu();
    private JMenuItem saveItem = new JMenuItem(resources.getString("Save"));
    private JMenuItem printItem = new JMenuItem(resources.getString("Print"));

    /** The session the room was opened in. */
    private final ConnectionFactory connection = AppConfig.session;
    private final Room room;
    /** Set when this session makes the room: a new conference's temporary room. */
    private final boolean temporary;
    private iIMPrincipal[] invitees;
    private RoomConnection roomConnection;

    private final MessagePanel transcript = new MessagePanel(null);
    private final UserTree userTree = new UserTree();
    private final Announcer announcer = new Announcer(transcript);
    private final RoomController roomController = new RoomController();
    final RoomModeratedBean moderatedBean = new RoomModeratedBean(this);
    private final JLabel moderatorText = new JLabel(resources.getString("ChatSession_moderated"));
    private Object chatArea;

    /** Content type of what the user writes: net/chat, or net/moderated while held for approval. */
    String chatType = ConnectionFactory.ID_MSGTYPE_CHAT;
    /** The users whose moderation holds this session's chat. */
    private Vector blockedUsers = new Vector();
    private List conferenceListeners = new Vector();
    private boolean moderated;
    private boolean moderator;
    private boolean joinCompleted;
    private boolean joiningSlowly;
    private boolean inputLocked;

    /** A session in the room; join enters it. */
    public ChatSession(Room room) {
        this(room, false, null);
    }

    /** A new conference with the users: join makes its temporary room, enters it and invites them. */
    public ChatSession(iIMPrincipal[] users) {
        // conferenceRoom is static because it runs before the constructor chain, when no instance
        // exists yet.
        this(conferenceRoom(), true, users);
    }

    private ChatSession(Room room, boolean temporary, iIMPrincipal[] invitees) {
        super(new BorderLayout());
        this.room = room;
        this.temporary = temporary;
        this.invitees = invitees;

        SessionToolbarListener listener = new SessionToolbarListener(this);
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        // The array order is the toolbar order.
        JButton[] buttons = { inviteButton, moderateButton, approvalButton,
                participantsButton, transcriptButton, leaveButton };
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].addActionListener(listener);
            toolBar.add(buttons[i]);
        }
        List beans = BeanRegistry.getLocationBeans(BeanRegistry.chatLocation);
        // A null list means no beans are registered for the chat location. Every bean is created,
        // but only one with an event listener gets a toolbar button.
        for (int i = 0; beans != null && i < beans.size(); i++) {
            BeanRecord bean = BeanRegistry.createComponent(this, (MessengerBeanFactory) beans.get(i), new JToggleButton());
            if (bean.eventListener != null) {
                ((JToggleButton) bean.component).setIcon(bean.getIcon());
                ((JToggleButton) bean.component).setToolTipText(bean.getToolTipText());
                toolBar.add(bean.component);
            }
        }
        BeanRegistry.updateContainer(this);
        // the chat's action provider: a web search for the text selected in the transcript
        ActionProvider searchProvider = new GoogleProvider();
        JButton search = new JButton(searchProvider.getCommand());
        search.addActionListener(searchProvider.createListener(new ChatActionRequest() {
            public AppContext getAppContext() {
                // Each request gets a fresh AppContext.
                return new AppContext();
            }
            public String getSelectedText() {
                // Null when nothing in the transcript is selected.
                return transcript.getEditorPane().getSelectedText();
            }
        }));
        toolBar.add(search);
        // Both stay off until join calls setModerator.
        moderateButton.setEnabled(false);
        approvalButton.setEnabled(false);
        saveItem.addActionListener(listener);
        printItem.addActionListener(listener);
        popup.add(saveItem);
        popup.add(printItem);

        JPanel top = new JPanel(new BorderLayout());
        top.add(toolBar, BorderLayout.NORTH);
        top.add(moderatorText, BorderLayout.SOUTH);
        moderatorText.setVisible(false);
        // The list is hidden only when the property is exactly "false"; a missing property shows
        // it.
        userTree.setVisible(!"false".equals(room.getProperty("showuserlist")));
        add(top, BorderLayout.NORTH);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, transcript, userTree);
        // the transcript takes the width the participants do not need
        split.setResizeWeight(1.0);
        add(split, BorderLayout.CENTER);
    }

    /** A temporary room named after the user and the time, on his server. */
    private static Room conferenceRoom() {
        iIMUser me = AppConfig.session.getCurrentUser();
        // Name plus "-" plus the current milliseconds, then normalized; for example the user
        // "user" at 12345 ms gives "user-12345" before normalizing.
        return new Room(AppConfig.normalizeName(me.getName() + "-" + System.currentTimeMillis()), me.getServer());
    }

    public Room getRoom() {
        return room;
    }

    /** The compose panel of the session's window; it gets the focus back when chat is allowed. */
    public void setChatArea(Component area) {
        chatArea = area;
        add(area, BorderLayout.SOUTH);
    }

    /**
     * Enters the room: a new conference's temporary room is made first, and its users are
     * invited once in. A start the server does not answer in time leaves the session joining
     * slowly (its join announcements held back) and is thrown.
     */
    public void join() throws CollaborationException {
        // The temporary room is made on the server before the connection to it is created.
        if (temporary)
            connection.addRoom(room, true);
        roomConnection = (RoomConnection) connection.createConnection(room);
        // Both listeners are added before start, so what the room sends while starting reaches
        // them.
        roomConnection.addChangeListener(this);
        roomConnection.addChangeListener(new ConferenceRoomListener(this));
        try {
            roomConnection.start();
        } catch (TimeoutException e) {
            // After a timeout joinCompleted stays false: no moderator check, no allowChat or
            // blockChat, and the invitees are not invited.
            joiningSlowly = true;
            throw e;
        }
        joinCompleted = true;
        setModerator(this, RoomManager.isRoomOwner(room) || AccessControl.canModerate(room));
        // inputLocked may have been set by room tasks while the join was still running.
        if (inputLocked)
            roomController.blockChat(this);
        else
            roomController.allowChat(chatArea, this);
        if (invitees != null)
            invite(invitees);
        // Cleared so a later join does not invite the same users again. If invite throws, it stays
        // set and join throws.
        invitees = null;
    }

    /**
     * Leaves the room. When nobody else is left in a temporary room this session made, the room
     * is removed (the server may have dropped it already with its last participant).
     */
    public void leave() {
        // Read before the connection stops, while the participant list still shows the room.
        boolean last = userTree.getUserCount() == 0;
        if (roomConnection != null) {
            try {
                roomConnection.stop();
            } catch (CollaborationException e) {
                AppConfig.log("ChatSession.leave " + room.getUID() + ": " + e);
            }
            // Runs even when stop fails, so the connection is always dropped.
            connection.removeConnection(room);
        }
        if (temporary && last) {
            try {
                // A failure is only logged at debug level, since the server may already have
                // removed the room.
                connection.delRoom(room);
            } catch (CollaborationException e) {
                AppConfig.debug("ChatSession.leave: delRoom " + room.getUID() + ": " + e);
            }
        }
    }

    /**
     * Sends what the user wrote (HTML): net/chat, or net/chatex with an attached file. While the
     * room's moderation holds this session's chat, the text goes as net/moderated, for the
     * moderator to approve.
     */
    public void sendMessage(String text, String fileName, byte[] file) throws CollaborationException {
        // Held chat never carries the file: while moderation holds the session, only the text goes
        // out.
        if (chatType.equals(ConnectionFactory.ID_MSGTYPE_MODCHAT) || fileName == null)
            post(chatType, text, null);
        else
            post(ConnectionFactory.ID_MSGTYPE_CHATEX, new Object[] { text, null, fileName, file }, null);
    }

    /** Tells the room the user started (or stopped) typing. */
    public void sendTyping(boolean typing) throws CollaborationException {
        // Typing notices carry an empty body.
        post(typing ? ConnectionFactory.ID_MSGTYPE_TYPING : ConnectionFactory.ID_MSGTYPE_TYPING_OFF, "", null);
    }

    /** Invites the users into this room: one net/invite (the text, the room) to each one's queue. */
    public void invite(iIMPrincipal[] users) throws CollaborationException {
        // One message is addressed to every user's queue. An empty array still posts a message
        // with no recipients.
        QueueMsg m = new QueueMsg();
        m.setContentType(ConnectionFactory.ID_MSGTYPE_INVITE);
        for (int i = 0; i < users.length; i++)
            m.addTo(new iIMQueue(users[i].getUID()));
        String text = MessageFormat.format(resources.getString("ChatSession_invitation"),
                new Object[] { connection.getCurrentUser().getDisplayName() });
        // Index 1 is the room the invitation is for.
        m.setBody(new Object[] { text, room, null, null });
        connection.addMsg(m);
    }

    /**
     * Turns moderation of the room on or off (for its moderators): the session enters again
     * with the note MODERATED, or without it, and the others' chat is held or let go.
     */
    void moderate(boolean on) throws CollaborationException {
        // The state changes only after start succeeds; a failed start leaves moderated and the
        // note as they were.
        roomConnection.start(on ? MODERATED : null);
        setModerated(this, on);
        if (on)
            showModeratorText(this);
        else
            hideModeratorText(this);
    }

    /** Posts the approved message into the room as the moderator's chat, naming its writer. */
    void approve(final Message m) {
        // Queued, so it can be called from the event thread.
        AppConfig.taskQueue.addRunnable(new Runnable() {
            public void run() {
                try {
                    // The subject names the original writer, so showMessage shows the approved
                    // text under that name rather than the moderator's.
                    post(ConnectionFactory.ID_MSGTYPE_CHAT, m.getBody(), m.getFrom().getUID());
                } catch (CollaborationException e) {
                    AppConfig.log("ChatSession.approve: " + e);
                }
            }
        });
    }

    /** A RoomMsg of the type to the room; the subject names the writer of an approved message. */
    private void post(String type, Object body, String writer) throws CollaborationException {
        RoomMsg m = new RoomMsg();
        m.setContentType(type);
        m.setTo(new Destination[] { room });
        m.setBody(body);
        // Null for the user's own messages; showMessage then uses the sender.
        m.setSubject(writer);
        connection.addMsg(m);
    }

    // ----- RoomListener: handled on the task queue, in the order the room sent it -----

    public void messageAdded(MessageEvent e) {
        final Message m = e.getMsg();
        // The message is taken from the event now; showing it waits its turn on the task queue.
        AppConfig.taskQueue.addRunnable(new Runnable() {
            public void run() {
                showMessage(m);
            }
        });
    }

    public void messageDeleted(MessageEvent e) {
    }

    public void roomStarted() {
    }

    public void roomUserStatusChange(RoomUserEvent e) {
        AppConfig.taskQueue.addRunnable(new RoomUserEventTask(this, e, this));
    }

    /**
     * Chat goes to the transcript (an approved message under its writer's name), typing notices
     * mark the writer in the participants, and held messages go to a moderator's approval queue.
     */
    private void showMessage(Message m) {
        String type = m.getContentType();
        String from = m.getFrom().getUID();
        String me = connection.getCurrentUser().getUID();
        if (type.equals(ConnectionFactory.ID_MSGTYPE_TYPING) || type.equals(ConnectionFactory.ID_MSGTYPE_TYPING_OFF)) {
            // The user's own typing notices are ignored; user ids are compared without case.
            if (!from.equalsIgnoreCase(me)) {
                userTree.getStatusPanel().setActive(from, type.equals(ConnectionFactory.ID_MSGTYPE_TYPING));
                // Code 3 is only logged; the participant tree is refreshed on the Swing thread.
                finishTask(null, 3, room.getUID());
            }
        } else if (type.equals(ConnectionFactory.ID_MSGTYPE_MODCHAT)) {
            // Non-moderators drop held messages, and a moderator's own held messages never enter
            // the queue.
            if (moderator && !from.equalsIgnoreCase(me))
                moderatedBean.addMessage(m, PrincipalUtil.getDisplayName(from));
        } else if (type.equals(ConnectionFactory.ID_MSGTYPE_CHAT) || type.equals(ConnectionFactory.ID_MSGTYPE_CHATEX)) {
            final String writer = m.getSubject() != null ? m.getSubject() : from;
            // net/chat carries a String body; net/chatex carries an Object[] with the text at
            // index 0.
            final String text = type.equals(ConnectionFactory.ID_MSGTYPE_CHAT) ? (String) m.getBody()
                    : (String) ((Object[]) m.getBody())[0];
            // Compares the writer, so an approved message of the user's own is shown as his and
            // plays no receive sound.
            final boolean mine = writer.equalsIgnoreCase(me);
            final String name = PrincipalUtil.getDisplayName(writer);
            if (!mine)
                SoundManager.playSound(SoundManager.receiveSound);
            // the transcript is shown: it is written on the Swing thread
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    transcript.appendMessage(mine, text, name);
                }
            });
        }
    }

    /** A room task is done: the participants are shown as they now are. */
    void finishTask(Runnable task, int code, String uid) {
        AppConfig.debug("ChatSession.finishTask " + code + " " + uid);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                userTree.refresh();
            }
        });
    }

    // ----- toolbar -----

    /** Invite: asks for user ids (comma separated) and invites them. */
    void onInvite(ActionEvent e) {
        final String ids = JOptionPane.showInputDialog(this, resources.getString("ChatSession_invite_prompt"));
        // Null means the dialog was cancelled. Empty input yields no ids, and invite then posts to
        // nobody.
        if (ids == null)
            return;
        AppConfig.taskQueue.addRunnable(new Runnable() {
            public void run() {
                Vector uids = new Vector();
                // Commas and spaces both split, and repeated delimiters give no empty ids: "a, b"
                // and "a,b" each give two.
                for (StringTokenizer st = new StringTokenizer(ids, ", "); st.hasMoreTokens();)
                    uids.addElement(st.nextToken());
                try {
                    invite(PrincipalUtil.getPrincipals((String[]) uids.toArray(new String[uids.size()])));
                } catch (CollaborationException ex) {
                    AppConfig.log("ChatSession.invite: " + ex);
                }
            }
        });
    }

    /** Moderate: turns the room's moderation on or off. */
    void onModerate(ActionEvent e) {
        // The new state is read at click time; moderated changes only when the queued moderate
        // succeeds.
        final boolean on = !moderated;
        AppConfig.taskQueue.addRunnable(new Runnable() {
            public void run() {
                try {
                    moderate(on);
                } catch (CollaborationException ex) {
                    AppConfig.log("ChatSession.moderate: " + ex);
                }
            }
        });
    }

    /** Approval: shows the messages waiting for the moderator. */
    void onApproval(ActionEvent e) {
        JOptionPane.showMessageDialog(this, moderatedBean, resources.getString("ChatSession_approval"),
                JOptionPane.PLAIN_MESSAGE);
    }

    /** Participants: shows or hides them. */
    void onParticipants(ActionEvent e) {
        userTree.setVisible(!userTree.isVisible());
        // The split pane has to lay out again after the tree is shown or hidden.
        revalidate();
    }

    /** Transcript: the menu to save or print it. */
    void onTranscript(ActionEvent e) {
        // The menu opens just below the button.
        popup.show(transcriptButton, 0, transcriptButton.getHeight());
    }

    /** Leave: leaves the room and closes the session's window. */
    void onLeave(ActionEvent e) {
        AppConfig.taskQueue.addRunnable(new Runnable() {
            public void run() {
                leave();
            }
        });
        // The window is disposed at once, without waiting for the queued leave.
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null)
            w.dispose();
    }

    void hidePopup() {
        popup.setVisible(false);
    }

    void saveTranscript() {
        transcript.saveToFile();
    }

    void printTranscript() {
        transcript.printContent();
    }

    // ----- state the room tasks (RoomUserEventTask, ConferenceRoomListener) work on -----

    static JMenuItem saveItemOf(ChatSession s) {
        return s.saveItem;
    }

    static JMenuItem printItemOf(ChatSession s) {
        return s.printItem;
    }

    static RoomConnection roomConnectionOf(ChatSession s) {
        return s.roomConnection;
    }

    static RoomController roomControllerOf(ChatSession s) {
        return s.roomController;
    }

    static UserTree userTreeOf(ChatSession s) {
        return s.userTree;
    }

    static Announcer announcerOf(ChatSession s) {
        return s.announcer;
    }

    static Object chatAreaOf(ChatSession s) {
        return s.chatArea;
    }

    static Vector blockedUsersOf(ChatSession s) {
        return s.blockedUsers;
    }

    /** The beans' listeners on this conference; a bean adds its own. */
    static List getConferenceListeners(ChatSession s) {
        return s.conferenceListeners;
    }

    static boolean isModerated(ChatSession s) {
        return s.moderated;
    }

    static void setModerated(ChatSession s, boolean moderated) {
        s.moderated = moderated;
    }

    static boolean isModerator(ChatSession s) {
        return s.moderator;
    }

    /** A moderator may turn moderation on and off and sees the approval queue. */
    static void setModerator(ChatSession s, boolean moderator) {
        s.moderator = moderator;
        // Both buttons follow the moderator flag.
        s.moderateButton.setEnabled(moderator);
        s.approvalButton.setEnabled(moderator);
    }

    static boolean isJoinCompleted(ChatSession s) {
        return s.joinCompleted;
    }

    static boolean isJoiningSlowly(ChatSession s) {
        return s.joiningSlowly;
    }

    /** Before the join completes: whether the chat is to be held for the moderator once in. */
    static void setInputLocked(ChatSession s, boolean locked) {
        s.inputLocked = locked;
    }

    static void showModeratorText(ChatSession s) {
        s.moderatorText.setVisible(true);
    }

    static void hideModeratorText(ChatSession s) {
        s.moderatorText.setVisible(false);
    }
}
