/*
 * Loads two bean factories by class name through BeanRegistry and checks which locations each one
 * lands in, going by the bits its getLocations returns. It then checks which registered listeners
 * a dispatched room message reaches, and what content type they see. A second test binds a
 * recording app context under a naming key and drives the Google provider's listener. That
 * listener is expected to hand the context a search URL built from the selected text.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.net.BaseMessageImpl;
import com.meltatra.im.net.RoomMsg;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.desktop.MessengerMessageListener;
import com.sun.im.desktop.util.MNamingContext;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The bean (plug-in) API: beans loaded by class name and placed by their location bits,
 * messages dispatched to the listeners, and the Google search bean.
 */
class BeanApiTest {

    /** A bean for chats and received alerts. */
    static class ChatBeanFactory extends MessengerBeanFactory {
        /**
         * Every constructor sets this, including CommBeanFactory's through its implicit super
         * call, so it holds the instance made last.
         */
        static ChatBeanFactory last;
        /**
         * Counts the calls to init; the test expects exactly one per loaded bean.
         */
        int inits;
        ChatBeanFactory() { last = this; }
        public void init() { inits++; }
        /**
         * Two location bits ORed together, so this one bean is expected under both the chat and
         * the received-alert locations.
         */
        public int getLocations() { return MBEAN_LOCATION_CHAT | MBEAN_LOCATION_RECEIVE_ALERT; }
        public MessengerEventListener getEventListener(MessengerContainer c) { return null; }
        public void removeEventListener(MessengerEventListener l) { }
    }

    /** A bean for the communicator window only. */
    static class CommBeanFactory extends ChatBeanFactory {
        public int getLocations() { return MBEAN_LOCATION_COMMUNICATOR; }
    }

    /** Records what the beans ask of the client. */
    static class RecordingContext extends MessengerAppContext {
        /**
         * Each URL the provider asks the client to show, in order.
         */
        List urls = new ArrayList();
        public String getUserId() { return "alice"; }
        public String getProperty(String key) { return null; }
        public String getDisplayName(String uid) { return uid; }
        public void showURL(String url, String target) { urls.add(url); }
        public void setUserPreference(String appId, String key, String value) { }
        public String getUserPreference(String appId, String key, String def) { return def; }
        public void addMessageListener(String type, MessengerMessageListener l) { }
        public void addMessageListener(MessengerMessageListener l) { }
        public void displayAlert(String from, String subject, String body) { }
    }

    /**
     * The name list has spaces around its entries and an unloadable name between the two real
     * ones. Both real beans are still expected to load, and the one made last is expected to be
     * CommBeanFactory.
     */
    @Test
    void beansLoadByNameArePlacedByLocationAndGetMessages() {
        BeanRegistry.setBeanClassNames("unnamed.BeanApiTest$ChatBeanFactory, no.such.Bean ,unnamed.BeanApiTest$CommBeanFactory");
        BeanRegistry.loadBeans();
        ChatBeanFactory comm = ChatBeanFactory.last;
        assertTrue(comm instanceof CommBeanFactory);
        // The chat bean is taken from the chat location, then expected to be the only bean under
        // the alert location too.
        ChatBeanFactory chat = (ChatBeanFactory) BeanRegistry.getLocationBeans(BeanRegistry.chatLocation).get(0);
        assertEquals(List.of(chat), BeanRegistry.getLocationBeans(BeanRegistry.alertLocation));
        assertEquals(List.of(comm), BeanRegistry.getLocationBeans(BeanRegistry.communicatorLocation));
        // A location that holds no bean yields null rather than an empty list.
        assertNull(BeanRegistry.getLocationBeans(BeanRegistry.conferenceLocation));
        // Each bean's init ran once during loadBeans.
        assertEquals(1, chat.inits);
        assertEquals(1, comm.inits);

        List got = new ArrayList();
        BeanRegistry.addMessageListener("text/plain", m -> got.add("text " + m.getContentType()));
        BeanRegistry.addMessageListener("text/html", m -> got.add("html"));
        // Added both as a text/plain listener and as a generic listener, yet it is expected to run
        // only once.
        MessengerMessageListener both = m -> got.add("both");
        BeanRegistry.addMessageListener("text/plain", both);
        BeanRegistry.addGenericListener(both);
        BeanRegistry.addGenericListener(m -> got.add("generic " + m.getContentType()));
        RoomMsg m = new RoomMsg();
        m.setContentType("net/text");
        m.setBody("hi");
        // The message is set to net/text, yet listeners see text/plain. Only the text/plain and
        // generic listeners are expected to run, the html one is not, and the list fixes the order
        // of the calls.
        BeanRegistry.dispatchMessage(m);
        assertEquals(List.of("text text/plain", "both", "generic text/plain"), got);
    }

    /**
     * An all-whitespace selection adds no URL, and a request that supplies only its app context
     * gets no listener at all.
     */
    @Test
    void googleSearchesTheSelectionThroughTheAppContext() {
        RecordingContext ctx = new RecordingContext();
        // The recorder is bound under this name; the URL showing up in ctx.urls proves that the
        // provider's app context reached it.
        MNamingContext.bind("mbean.appcontext", ctx);
        final String[] selection = { " java swing & co " };
        ChatActionRequest request = new ChatActionRequest() {
            public AppContext getAppContext() { return new AppContext(); }
            public String getSelectedText() { return selection[0]; }
        };
        GoogleProvider google = new GoogleProvider();
        ActionListener l = google.createListener(request);
        // A null event is enough here, because the listener reads what it needs from the request.
        l.actionPerformed(null);
        // The selection is trimmed, its spaces become plus signs and its ampersand becomes %26.
        assertEquals(List.of("http://www.google.com/search?q=java+swing+%26+co"), ctx.urls);
        selection[0] = "  ";
        l.actionPerformed(null);
        assertEquals(1, ctx.urls.size());
        assertNull(google.createListener(() -> new AppContext()));
    }
}
