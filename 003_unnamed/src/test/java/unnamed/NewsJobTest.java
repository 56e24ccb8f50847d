package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The news through the client's start (iIM.main) against the in-process server: the news window
 * opened from the contact list, a topic made (a second one of that name refused) through the
 * contact list's File menu, one another user made after the login subscribed there, a message
 * she posts to it arriving over the client's own topic connection as an unread tab, and the topic
 * removed again from the menu.
 */
class NewsJobTest {

    static final Topic SOUP = new Topic("soup", "example.com");

    @Test
    void postToASubscribedTopicArrivesAsAnUnreadTab() throws Exception {
        StatusListener contacts = Gui.start("bob", null);
        Gui.click(contacts.newsItem);
        TabPopupMenu w = (TabPopupMenu) Gui.showing(TabPopupMenu.class);
        Gui.answer(contacts.newTopicItem, "lunch");
        Gui.answer(contacts.newTopicItem, "lunch");
        assertEquals(MessageRouter.NAME_EXISTS_MESSAGE, Gui.closeMessage());

        // a channel alice makes after bob logged in is offered to him
        ConnectionFactory alice = TestServer.connect("alice", "alice");
        alice.login();
        alice.addTopic(SOUP);
        DestinationAccessControlList acl = alice.getDestinationACL(SOUP);
        acl.setDefault(DestinationAccessControlList.READ);
        alice.setDestinationACL(acl, SOUP);
        Gui.answer(contacts.subscribeTopicItem, "soup");
        TopicMsg m = new TopicMsg();
        m.setSubject("Soup");
        m.setBody("<p>Soup</p>");
        m.setTo(new Destination[] { SOUP });
        SoundsTest.soundsOn();
        ByteArrayOutputStream out = EditorAndChatWindowTest.record();
        alice.addMsg(m);
        NewsRouterTest.waitForTabs(w, 1);
        assertTrue(out.toString().contains("alerttpc.wav"), out.toString());
        assertEquals("Soup", w.tabbedPane.getToolTipTextAt(0));
        assertTrue(TabPopupMenu.getUnreadIds().contains(m.getMsgid()));
        assertTrue(TopicManager.isSubscribed(SOUP.getUID()));

        Gui.answer(contacts.removeTopicItem, "soup");
        NewsRouterTest.waitForTabs(w, 0);
        alice.close();
    }
}
