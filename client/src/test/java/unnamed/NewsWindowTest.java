package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Topic;
import com.meltatra.im.util.Worker;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The news against a real server: an alert the client keeps in its local Alerts topic is listed
 * in the news window, whose popup offers no Delete for it; an empty news window shows no popup
 * on a right click; a removed topic is deleted on the server, so the user's next login no longer
 * has it among the subscribed topics.
 */
class NewsWindowTest {

    /**
     * Every test logs in on its own, so the connection is closed and the client's holders cleaned
     * after each one.
     */
    @AfterEach
    void logout() {
        AppConfig.session.close();
        ClientEnv.cleanup();
    }

    /** Logs the user in as the client does, then loads the topics as the start does after login. */
    static void login(String user) throws Exception {
        TestServer.loginAsClient(user);
        // The topics are loaded from the login just made. A test that changes a setting the topics
        // depend on reloads them again.
        TopicManager.reload();
    }

    /** The topics a new login of the user is subscribed to (Config.topics). */
    static Topic[] subscribedAtLogin(String user) throws Exception {
        // A separate connection as the user, so what the server keeps is read apart from the
        // client's own session.
        ConnectionFactory cf = TestServer.connect(user, user);
        Topic[] topics = cf.login().topics;
        cf.close();
        return topics;
    }

    static boolean contains(Topic[] topics, Topic t) {
        // A null list counts as not holding the topic. The match uses Topic.equals.
        return topics != null && Arrays.asList(topics).contains(t);
    }

    @Test
    void alertKeptInAlertsTopicIsListedInTheNewsWindow() throws Exception {
        login("bob");
        // The alert channel is switched on before the second reload, so the topics are loaded with
        // it and the alert below goes into the Alerts topic.
        PreferenceProperties.setAlertChannel(AppState.getProperties(), true);
        TopicManager.reload();
        QueueMsg alert = new QueueMsg();
        alert.setSubject("Fire drill");
        alert.setBody("<b>now</b>");
        // as MessageRouter.storeMessage keeps an alert the client showed
        TopicManager.addTopicMessage(TopicManager.alertsTopicId, alert, true);

        final NewsWindow[] w = new NewsWindow[1];
        // The window is built and its popup shown on the event thread. The popup's items are read
        // only after it has been shown.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                w[0] = new NewsWindow();
                NewsWindow.getPopup(w[0]).show(w[0].tabbedPane, 5, 5);
            }
        });
        assertEquals(1, w[0].tabbedPane.getTabCount());
        assertEquals("Alerts", w[0].tabbedPane.getTitleAt(0));
        assertEquals("Fire drill", w[0].tabbedPane.getToolTipTextAt(0));
        List items = Arrays.asList(NewsWindow.getPopup(w[0]).getComponents());
        assertTrue(items.contains(NewsWindow.getForwardItem(w[0])));
        assertFalse(items.contains(NewsWindow.getDeleteItem(w[0])));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                w[0].dispose();
            }
        });
    }

    @Test
    void rightClickInAnEmptyNewsWindowShowsNoPopup() throws Exception {
        login("bob");
        final NewsWindow[] w = new NewsWindow[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                w[0] = new NewsWindow();
                Component view = Gui.find(w[0].getContentPane(), JEditorPane.class, null);
                // The press is marked as a popup trigger, so it is the empty window that keeps the
                // popup hidden, not the kind of click.
                view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
            }
        });
        assertEquals(0, w[0].tabbedPane.getTabCount());
        assertFalse(NewsWindow.getPopup(w[0]).isVisible());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                w[0].dispose();
            }
        });
    }

    @Test
    void removingATopicDeletesItOnTheServer() throws Exception {
        login("alice");
        Topic drills = new Topic("drills", "example.com");
        assertTrue(TopicManager.addTopic(drills));
        TopicManager.subscribeTopic(drills);
        assertTrue(contains(subscribedAtLogin("alice"), drills));

        // A one-thread worker stands as the task queue for removeTopic. The local removal is
        // checked at once, but the server's list is polled up to 100 times 100 ms, ten seconds.
        AppConfig.taskQueue = new Worker(1);
        TopicManager.removeTopic(drills);
        assertFalse(TopicManager.hasTopic(drills.getUID()));
        for (int i = 0; i < 100 && contains(AppConfig.session.getTopics(""), drills); i++)
            Thread.sleep(100);
        assertFalse(contains(AppConfig.session.getTopics(""), drills));
        assertFalse(contains(subscribedAtLogin("alice"), drills));
        // The worker is stopped and cleared so no later test queues work on it.
        AppConfig.taskQueue.stop();
        AppConfig.taskQueue = null;
    }
}
