package unnamed;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMPrincipal;
import com.sun.im.service.CollaborationException;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The window of a chat or conference: the room's ChatSession with a compose panel, in a tab of
 * its TabbedChatFrame. Without a room it is a new conference (a temporary room; users are invited
 * from the session's toolbar). The room is joined on the task queue; what the compose panel
 * sends and the user's typing go to the room, and attachments others send are offered through a
 * ConversationView. Closing the window leaves the room; logging out closes it.
 */
public class ChatFrame extends TabbedChatFrame implements ChatEventListener
{
    /** The session the window was opened in. */
    private final ConnectionFactory connection = AppConfig.session;
    private final ChatSession session;
    private final RoomEditorPanel composePanel;

    public ChatFrame(MainFrame owner, String[] servers, int runMode)
    {
        // The cast picks ChatSession(iIMPrincipal[]) over ChatSession(Room): this is a new
        // conference with nobody to invite.
        this(owner, new ChatSession((iIMPrincipal[]) null));
    }

    public ChatFrame(MainFrame owner, String[] servers, int runMode, Room room)
    {
        this(owner, new ChatSession(room));
    }

    /** A new conference with the users (iIM.startConference), who are invited when it is joined. */
    public ChatFrame(MainFrame owner, String[] servers, int runMode, iIMPrincipal[] users)
    {
        this(owner, new ChatSession(users));
    }

    private ChatFrame(MainFrame owner, ChatSession chatSession)
    {
        session = chatSession;
        composePanel = new RoomEditorPanel(this, session);
        composePanel.addEditorListener(this);
        // Must run before join is queued: join hands chatArea to allowChat to give it the focus.
        session.setChatArea(composePanel);
        String name = session.getRoom().getName();
        getWindowManager(this).addTab(name, new ChatWindow(session, composePanel));
        setTitle(name);
        setSize(500, 400);
        setLocationRelativeTo(owner);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        WindowTracker.addWindow(this); // closed at logout
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Leaving talks to the server, so it is queued; the window does not wait for it.
                AppConfig.taskQueue.addRunnable(new Runnable() {
                    public void run() {
                        session.leave();
                    }
                });
            }

            public void windowClosed(WindowEvent e) {
                WindowTracker.removeWindow(ChatFrame.this);
                composePanel.removeEditorListener(ChatFrame.this);
                composePanel.close();
            }
        });
        final ConversationView view = new ConversationView(this, connection.getCurrentUser().getUID());
        AppConfig.taskQueue.addRunnable(new Runnable() {
            public void run() {
                try {
                    session.join();
                    // Only reached after a successful join, because roomConnection is set in join.
                    // If join fails, the view is never added and attachments are not offered.
                    ChatSession.roomConnectionOf(session).addChangeListener(view);
                } catch (CollaborationException e) {
                    AppConfig.log("ChatFrame: joining " + session.getRoom().getUID() + ": " + e);
                }
            }
        });
    }

    /**
     * Sends the compose panel's text (type 0) with its attachment, which the panel then drops,
     * and the user's typing (2) and its end (1); the room is told on the task queue.
     */
    public final void onChatEvent(ChatEvent e)
    {
        final int type = e.getType();
        final String text = e.getText();
        // The attachment is read on the firing thread and captured. The reset below keeps it from
        // going out with the next message, while this one still sends it.
        final String fileName = composePanel.attachmentName;
        final byte[] file = composePanel.attachmentData;
        if (type == 0 && fileName != null)
            composePanel.resetAttachment();
        // Caret moves (7) and any other type above 2 never reach the room.
        if (type > 2)
            return;
        AppConfig.taskQueue.addRunnable(new Runnable() {
            public void run() {
                try {
                    if (type == 0)
                        session.sendMessage(text, fileName, file);
                    else
                        session.sendTyping(type == 2);
                } catch (CollaborationException ex) {
                    AppConfig.log("ChatFrame: sending to " + session.getRoom().getUID() + ": " + ex);
                }
            }
        });
    }
}
