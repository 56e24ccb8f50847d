package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.util.Worker;

import java.awt.Frame;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The news window through MessageRouter against a real server: a subscribed topic's stored
 * messages become its tabs, a message another user posts arrives as a new unread tab, and the
 * topic's tabs go when the router removes the topic.
 */
class NewsRouterTest {

    ConnectionFactory alice;
    Topic lunch = new Topic("lunch", "example.com");

    @AfterEach
    void logout() {
        AppConfig.taskQueue.stop();
        AppConfig.taskQueue = null;
        alice.close();
        AppConfig.session.close();
        ClientEnv.cleanup();
    }

    @Test
    void subscribedTopicShowsItsMessagesAsTabsAndANewPostUnread() throws Exception {
        // alice makes the topic, lets everyone read it, and posts twice
        alice = TestServer.connect("alice", "alice");
        alice.login();
        alice.addTopic(lunch);
        DestinationAccessControlList acl = alice.getDestinationACL(lunch);
        acl.setDefault(DestinationAccessControlList.READ);
        alice.setDestinationACL(acl, lunch);
        post("Soup");
        post("Salad");

        // bob's client: logged in, the topics loaded and registered, lunch subscribed
        ConnectionFactory bob = TestServer.connect("bob", "bob");
        AppConfig.environment = bob.login();
        AppConfig.session = bob;
        AppConfig.taskQueue = new Worker(1);
        TopicManager.reload();
        final MessageRouter router = new MessageRouter(new ChatClient(new MainFrame()), new MainFrame());
        router.start();
        TopicManager.subscribeTopic(TopicManager.getTopic(lunch.getUID()));
        // hands the topic's messages to the router, as the client's start is to (issue 17)
        bob.createConnection(lunch).addChangeListener(new MessageListener() {
            public void messageAdded(MessageEvent e) {
                router.onMessageReceived(e);
            }

            public void messageDeleted(MessageEvent e) {
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                router.showTopicView();
            }
        });
        TabPopupMenu w = window();
        waitForTabs(w, 2);
        assertEquals("lunch", w.tabbedPane.getTitleAt(0));
        // the server keeps a topic's messages in no particular order
        assertEquals(new HashSet(Arrays.asList(new String[] { "Soup", "Salad" })),
            new HashSet(Arrays.asList(new String[] { w.tabbedPane.getToolTipTextAt(0), w.tabbedPane.getToolTipTextAt(1) })));

        String cake = post("Cake");
        waitForTabs(w, 3);
        assertEquals("Cake", w.tabbedPane.getToolTipTextAt(2));
        assertTrue(TabPopupMenu.getUnreadIds().contains(cake));
        assertTrue(w.tabbedPane.isTabAlert(2));

        router.removeTopic(TopicManager.getTopic(lunch.getUID()));
        waitForTabs(w, 0);
    }

    String post(String subject) throws Exception {
        TopicMsg m = new TopicMsg();
        m.setSubject(subject);
        m.setBody("<p>" + subject + "</p>");
        m.setTo(new Destination[] { lunch });
        alice.addMsg(m);
        return m.getMsgid();
    }

    static TabPopupMenu window() {
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] instanceof TabPopupMenu && frames[i].isDisplayable())
                return (TabPopupMenu) frames[i];
        }
        throw new AssertionError("no news window");
    }

    static void waitForTabs(final TabPopupMenu w, int count) throws Exception {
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
