package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.net.Config;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMUser;

import javax.swing.JSplitPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A moderated room against the in-process test server (TestServer), made through RoomManager
 * and joined through ChatSessions. The client holders (AppConfig.session, environment) are static, so the test
 * puts there the user whose side the room tasks are to see; each ChatSession keeps the
 * connection it was made with.
 */
class RoomsTest {

    /** A logged-in user: the connection and what the login returned. */
    static class User {
        /**
         * The connection, kept open for the whole test and closed at its end.
         */
        ConnectionFactory cf;
        Config config;
    }

    @BeforeAll
    static void start() {
        // The services are set up once for all tests and cleaned up once after them.
        ClientEnv.initServices();
    }

    @AfterAll
    static void end() {
        ClientEnv.cleanup();
    }

    @Test
    void moderatedRoomHoldsMessagesForTheModeratorsApproval() throws Exception {
        User alice = login("alice");
        User bob = login("bob");
        // RoomManager and the room tasks read the static holders, so alice must be put there
        // before she makes the room.
        use(alice);
        Room board = (Room) RoomManager.createRoom("board", DestinationAccessControlList.WRITE, alice.config.me);
        ChatSession a = new ChatSession(board);
        a.join();
        assertTrue(ChatSession.isModerator(a));
        // Moderation is turned on only after the join has shown alice to be a moderator.
        a.moderate(true);

        // from here the room tasks look things up as bob, who manages nothing
        use(bob);
        // A new Room by name, so bob's session holds nothing of alice's object.
        ChatSession b = new ChatSession(new Room("board", "example.com"));
        join(b);
        awaitText(b, "Alice Adams has joined.");
        assertTrue(ChatSession.isModerated(b));
        assertFalse(ChatSession.isModerator(b));

        b.sendMessage("May I speak?", null, null);
        RoomModeratedBean bean = a.moderatedBean;
        // Polls up to 200 times 50 ms, ten seconds, for the message to be held.
        for (int i = 0; i < 200 && RoomModeratedBean.getMessages(bean).isEmpty(); i++)
            Thread.sleep(50);
        // Item 1 of a held row is the sender's display name.
        assertEquals("Bob Brown", ((java.util.Vector) RoomModeratedBean.getMessages(bean).get(0)).get(1));
        // Before approval the held message is in neither transcript.
        assertFalse(transcript(a).getHtml().contains("May I speak?"));
        assertFalse(transcript(b).getHtml().contains("May I speak?"));

        // The held messages' table is the view of the scroll pane at the top of the bean's split
        // pane.
        final JTable table = (JTable) ((JScrollPane) ((JSplitPane) bean.getComponent(0)).getTopComponent())
                .getViewport().getView();
        final RoomModeratedBean approving = bean;
        // The row is selected and approved on the event thread, as a user would do it.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                table.setRowSelectionInterval(0, 0);
                approving.approveButton.doClick();
            }
        });
        assertTrue(RoomModeratedBean.getMessages(bean).isEmpty());
        assertTrue(awaitText(b, "May I speak?").contains("Bob Brown"));
        awaitText(a, "May I speak?");

        // moderation off: bob's chat goes straight into the room again
        a.moderate(false);
        // Bob's session must see moderation off before he sends, or "Thanks" would be held again.
        for (int i = 0; i < 200 && ChatSession.isModerated(b); i++)
            Thread.sleep(50);
        b.sendMessage("Thanks", null, null);
        awaitText(a, "Thanks");
        a.leave();
        b.leave();
        alice.cf.close();
        bob.cf.close();
    }

    /**
     * Logs the user in; he is also put in the client's principal cache, as the server's lookup
     * by UID (229) finds nobody with the sample's password-file realm.
     */
    static User login(String name) throws Exception {
        User u = new User();
        u.cf = TestServer.connect(name, name);
        u.config = u.cf.login();
        PrincipalUtil.registerUsers(new iIMUser[] { u.config.me });
        return u;
    }

    /** Where LoginDialog.connect puts the logged-in connection and its Config. */
    static void use(User u) {
        AppConfig.session = u.cf;
        AppConfig.environment = u.config;
    }

    /** Joins on the task queue, as ChatFrame does, so the room's events are handled before or after. */
    static void join(final ChatSession s) throws Exception {
        // The flag is set in finally, so the wait ends even when the join throws. That exception
        // stays on the queue's thread.
        final boolean[] done = new boolean[1];
        AppConfig.taskQueue.addRunnable(new Runnable() {
            public void run() {
                try {
                    s.join();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    done[0] = true;
                }
            }
        });
        // Waits at most ten seconds and does not fail on timeout. The checks that follow do.
        for (int i = 0; i < 200 && !done[0]; i++)
            Thread.sleep(50);
    }

    static MessagePanel transcript(ChatSession s) {
        // The transcript is the left part of the split pane, which is the session's second child.
        return (MessagePanel) ((JSplitPane) s.getComponent(1)).getLeftComponent();
    }

    static String awaitText(ChatSession s, String text) throws Exception {
        // Starting empty makes the loop sleep before its first read. The failure message carries
        // the last HTML, and the HTML is returned for further checks.
        String html = "";
        for (int i = 0; i < 200 && html.indexOf(text) < 0; i++) {
            Thread.sleep(50);
            html = transcript(s).getHtml();
        }
        assertTrue(html.indexOf(text) >= 0, "no \"" + text + "\" in " + html);
        return html;
    }
}
