package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The news through the client's start (iIM.main) against the in-process server: the news window
 * opened from the contact list, a topic made (a second one of that name refused) through the
 * contact list's File menu, one another user made after the login (which he cannot make again:
 * it is dropped, not left listened to) subscribed there, a message she posts to it arriving
 * over the client's own topic connection as an unread tab (marked when not the selected one; one
 * in extended HTML shows its pictures from the client's topics folder), and both topics removed
 * again from the menu: his own deleted, hers no longer followed at the next login.
 */
class NewsJobTest {

    static final Topic SOUP = new Topic("soup", "example.com");

    @Test
    void postToASubscribedTopicArrivesAsAnUnreadTab() throws Exception {
        Communicator contacts = Gui.start("bob", null);
        Gui.click(contacts.newsItem);
        NewsWindow w = (NewsWindow) Gui.showing(NewsWindow.class);
        // The first "lunch" is made. The second is refused with the name-exists box, which
        // closeMessage reads.
        Gui.answer(contacts.newTopicItem, "lunch");
        Gui.answer(contacts.newTopicItem, "lunch");
        assertEquals(MessageRouter.NAME_EXISTS_MESSAGE, Gui.closeMessage());

        // a channel alice makes after bob logged in is offered to him
        ConnectionFactory alice = TestServer.connect("alice", "alice");
        alice.login();
        alice.addTopic(SOUP);
        DestinationAccessControlList acl = alice.getDestinationACL(SOUP);
        // Everyone may read the topic, so bob can subscribe to it without getting any other right.
        acl.setDefault(DestinationAccessControlList.READ);
        alice.setDestinationACL(acl, SOUP);
        // bob cannot make one of that name: he may not set its rights, and it is dropped again
        Gui.answer(contacts.newTopicItem, "soup");
        // An empty event-thread task returns only after the menu's action queued before it has
        // ended, so the check below sees that action's result.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertFalse(ConnectionManager.getConnection(SOUP).isStarted());
        Gui.answer(contacts.subscribeTopicItem, "soup");
        // the menu's action ends (the channel's connection started) before alice posts
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        TopicMsg m = new TopicMsg();
        m.setSubject("Soup");
        m.setBody("<p>Soup</p>");
        m.setTo(new Destination[] { SOUP });
        // Sounds are switched on and recording starts before the post, so the alert sound is
        // captured.
        SoundsTest.soundsOn();
        ByteArrayOutputStream out = EditorAndChatWindowTest.record();
        alice.addMsg(m);
        waitForTabs(w, 1);
        assertTrue(out.toString().contains("alerttpc.wav"), out.toString());
        // A tab's tooltip is its message's subject.
        assertEquals("Soup", w.tabbedPane.getToolTipTextAt(0));
        // the selected tab is never marked; a later one, unread, is
        // extended HTML: the sender's folder of its pictures becomes the client's topics folder
        TopicMsg cake = new TopicMsg();
        cake.setSubject("Cake");
        Hashtable body = new Hashtable();
        body.put("BODY", "<p>Cake <img src=\"/alice/topics/cake.gif\"></p>");
        body.put("PATH", "/alice/topics/");
        cake.setContentType("net/htmlex");
        cake.setBody(body);
        cake.setTo(new Destination[] { SOUP });
        alice.addMsg(cake);
        waitForTabs(w, 2);
        // The second tab is neither read nor selected, so it is marked.
        assertTrue(w.tabbedPane.isTabAlert(1));
        // The first message still counts as unread. Being the selected tab only keeps it from
        // being marked.
        assertTrue(NewsWindow.getUnreadIds().contains(m.getMsgid()));
        assertTrue(TopicManager.isSubscribed(SOUP.getUID()));
        final NewsWindow news = w;
        final String[] shown = new String[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                news.tabbedPane.setSelectedIndex(1);
                shown[0] = ((JEditorPane) Gui.find(news.getContentPane(), JEditorPane.class, null)).getText();
            }
        });
        // The sender's picture path "/alice/topics/" is replaced by the client's topics folder.
        assertTrue(shown[0].contains(ClientFiles.localDirectory + File.separator + "cake.gif"), shown[0]);

        Gui.answer(contacts.removeTopicItem, "soup");
        // Removing the topic takes both of its tabs away.
        waitForTabs(w, 0);
        // his own channel is deleted; alice's, which he may not delete, he no longer follows
        Gui.answer(contacts.removeTopicItem, "lunch");
        final ConnectionFactory other = alice;
        // bob's own topic goes away on the server, seen from alice's connection.
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() throws Exception {
                return !Arrays.asList(other.getTopics("")).toString().contains("lunch");
            }
        });
        // alice's topic still exists, since bob could only stop following it.
        assertTrue(Arrays.asList(alice.getTopics("")).contains(SOUP));
        Gui.click(contacts.logoutItem);
        // Logging in again checks that the subscription is not restored at the next login.
        Gui.login((LoginDialog) Gui.showing(LoginDialog.class), "bob", "bob", false);
        Gui.showing(Communicator.class);
        assertFalse(TopicManager.isSubscribed(SOUP.getUID()));
        alice.close();
    }

    /**
     * Up to 10 s (100 × 100 ms). The count is read on the event thread.
     */
    static void waitForTabs(final NewsWindow w, int count) throws Exception {
        final int[] tabs = new int[1];
        for (int i = 0; i < 100; i++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    tabs[0] = w.tabbedPane.getTabCount();
                }
            });
            if (tabs[0] == count)
                return;
            Thread.sleep(100);
        }
        assertEquals(count, tabs[0]);
    }
}
