/*
 * Alice logs in as the client, opens the status window of a two-answer poll, and sends the poll to
 * bob and admin, who each listen on their own queue. Each recipient takes the poll from his event
 * collector and replies with a poll reply that carries the poll's id. The test then polls the
 * table until both rows show the replies, and checks the summary counts.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.StringUtility;

import java.awt.Point;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The status window of a sent poll (MessageStatusWindow, StatusUpdater) against a real server: each
 * recipient's row shows his answer, and the answers are counted in its summary (an alert's rows
 * are AlertJobTest's).
 */
class MessageStatusWindowTest {

    ConnectionFactory alice, bob, admin;
    TestServer.Events atBob = new TestServer.Events(), atAdmin = new TestServer.Events();
    MessageStatusWindow panel;

    /**
     * The window is disposed on the event thread; the three connections are closed before
     * ClientEnv.cleanup.
     */
    @AfterEach
    void logout() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel.dispose();
            }
        });
        alice.close();
        bob.close();
        admin.close();
        ClientEnv.cleanup();
    }

    @Test
    void pollAnswersAreCountedInTheSummary() throws Exception {
        // The same vector is both the poll's body and the window's list of answers, so the summary
        // has one line per answer plus Other.
        Vector answers = new Vector(Arrays.asList(new String[] { "Yes", "No" }));
        Hashtable body = new Hashtable();
        body.put("BODY", answers);
        QueueMsg poll = new QueueMsg();
        poll.setContentType("net/poll");
        poll.setSubject("Lunch?");
        poll.setBody(body);
        send(poll, answers);

        answer(bob, atBob, "Yes");
        // "Maybe" is not one of the poll's answers, so it counts under Other: Yes 1, No 0, Other
        // 1.
        answer(admin, atAdmin, "Maybe");
        assertRows("<html><body><font size=\"2\"><b>Poll reply: Yes</b></font></body></html>",
                "<html><body><font size=\"2\"><b>Poll reply: Maybe</b></font></body></html>");
        assertEquals("Yes: 1" + StringUtility.lineSeparator + "No: 0" + StringUtility.lineSeparator + "Other: 1",
                panel.responseText.getText());
    }

    /**
     * alice, logged in as the client, opens the status window of the poll m and sends m to bob
     * and admin, who are online.
     */
    void send(final QueueMsg m, final Vector answers) throws Exception {
        alice = TestServer.loginAsClient("alice");
        // Alice's own queue connection is started so that replies addressed to
        // AppConfig.environment.me reach the client.
        alice.createConnection(new iIMQueue(AppConfig.environment.me)).start();
        bob = TestServer.connect("bob", "bob");
        admin = TestServer.connect("admin", "admin");
        final Vector users = new Vector();
        users.addElement(online(bob, atBob));
        users.addElement(online(admin, atAdmin));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                panel = new MessageStatusWindow(new Point(0, 0), m, users, answers);
            }
        });
        // The rows read Sent before anything is dispatched.
        assertRows("Sent", "Sent");
        Vector to = new Vector();
        to.addElement(new iIMQueue((iIMUser) users.elementAt(0)));
        to.addElement(new iIMQueue((iIMUser) users.elementAt(1)));
        // The dispatch runs here on the test thread, not on a separate thread.
        new MessageDispatchRunnable(m, to).run();
    }

    static iIMUser online(ConnectionFactory cf, TestServer.Events events) throws Exception {
        // The login returns the user, and his queue connection feeds the events collector that
        // answer reads from.
        iIMUser me = cf.login().me;
        com.meltatra.im.net.Connection queue = cf.createConnection(new iIMQueue(me));
        queue.addChangeListener(events);
        queue.start();
        return me;
    }

    /** The recipient answers the poll that reached him. */
    void answer(ConnectionFactory cf, TestServer.Events events, String text) throws Exception {
        QueueMsg poll = (QueueMsg) ((MessageEvent) events.next()).getMsg();
        QueueMsg reply = new QueueMsg();
        reply.setContentType("net/pollreply");
        reply.setBody(text);
        // The correlation id is the poll's message id, which ties the reply to the sent poll.
        reply.setCorrelationMsgId(poll.getMsgid());
        reply.addTo(new iIMQueue(AppConfig.environment.me));
        cf.addMsg(reply);
    }

    /** Waits up to 10 s for the rows (bob's, admin's) to show the status texts. */
    void assertRows(String bobs, String admins) throws Exception {
        final String[] rows = new String[2];
        // With 200 tries and 50 ms apart, this waits about 10 seconds. The cells are read on the
        // event thread, and the asserts below report the last values read.
        for (int i = 0; i < 200; i++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    rows[0] = (String) panel.recipientTable.getValueAt(0, 1);
                    rows[1] = (String) panel.recipientTable.getValueAt(1, 1);
                }
            });
            if (bobs.equals(rows[0]) && admins.equals(rows[1]))
                break;
            Thread.sleep(50);
        }
        assertEquals(bobs, rows[0]);
        assertEquals(admins, rows[1]);
    }
}
