package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The news through the client's start (iIM.main) against the in-process server: the news window
 * opened from the contact list, a topic made (a second one of that name refused) and subscribed
 * through the contact list's File menu, a message another user posts to it arriving over the
 * client's own topic connection as an unread tab, and the topic removed again from the menu.
 */
class NewsJobTest {

    static final Topic LUNCH = new Topic("lunch", "example.com");

    @TempDir
    static Path home;

    @BeforeAll
    static void pointHome() {
        System.setProperty("user.home", home.toString());
    }

    @Test
    void postToASubscribedTopicArrivesAsAnUnreadTab() throws Exception {
        iIM.main(new String[] { "server=127.0.0.1:" + TestServer.port() });
        Gui.login((LoginDialog) Gui.showing(LoginDialog.class), "bob", "bob", false);
        StatusListener contacts = (StatusListener) Gui.showing(StatusListener.class);
        Gui.click(contacts.newsItem);
        TabPopupMenu w = (TabPopupMenu) Gui.showing(TabPopupMenu.class);
        Gui.answer(contacts.newTopicItem, "lunch");
        Gui.answer(contacts.newTopicItem, "lunch");
        assertEquals(MessageRouter.NAME_EXISTS_MESSAGE, Gui.closeMessage());
        Gui.answer(contacts.subscribeTopicItem, "lunch");

        ConnectionFactory alice = TestServer.connect("alice", "alice");
        alice.login();
        TopicMsg m = new TopicMsg();
        m.setSubject("Soup");
        m.setBody("<p>Soup</p>");
        m.setTo(new Destination[] { LUNCH });
        SoundsTest.soundsOn();
        ByteArrayOutputStream out = EditorAndChatWindowTest.record();
        alice.addMsg(m);
        NewsRouterTest.waitForTabs(w, 1);
        assertTrue(out.toString().contains("alerttpc.wav"), out.toString());
        assertEquals("Soup", w.tabbedPane.getToolTipTextAt(0));
        assertTrue(TabPopupMenu.getUnreadIds().contains(m.getMsgid()));
        assertTrue(TopicManager.isSubscribed(LUNCH.getUID()));

        Gui.answer(contacts.removeTopicItem, "lunch");
        NewsRouterTest.waitForTabs(w, 0);
        alice.close();
    }
}
