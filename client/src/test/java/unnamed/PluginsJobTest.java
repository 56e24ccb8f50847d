package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.server.RoomStorage;
import com.sun.im.desktop.util.MNamingContext;
import com.sun.im.provider.AccessControlList;

import java.awt.Component;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Plug-ins through the client's start (iIM.main): the archive bean named in the start argument
 * mbean.classes puts its toggle, once after a second login, in a new conference's toolbar, and
 * the toggle has the server archive the room for the user.
 */
class PluginsJobTest {

    @Test
    void archiveBeanNamedInTheStartArgumentsArchivesTheConference() throws Exception {
        // The start argument names the bean factory, so the plug-in is loaded as iIM.main loads
        // it.
        Communicator contacts = Gui.start("alice", "mbean.classes=unnamed.ArchiveBeanFactory");
        // Logging out and in again has the factory's classes read a second time, which the toggle
        // count below relies on.
        Gui.click(contacts.logoutItem);
        Gui.login((LoginDialog) Gui.showing(LoginDialog.class), "alice", "alice", false);
        Gui.showing(Communicator.class);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // A conference with nobody invited, started on the event thread.
                iIM.startConference(new iIMPrincipal[0]);
            }
        });
        ChatFrame frame = (ChatFrame) Gui.showing(ChatFrame.class);
        final ChatSession session = EditorAndChatWindowTest.session(frame);
        // The toolbar is searched only once the join has completed.
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                return ChatSession.isJoinCompleted(session);
            }
        });
        JToggleButton archive = (JToggleButton) Gui.find(session, JToggleButton.class, null);
        assertNotNull(archive.getIcon());
        // one toggle, though the factory's classes were read again at the second login
        Component[] tools = archive.getParent().getComponents();
        int toggles = 0;
        for (int i = 0; i < tools.length; i++)
            if (tools[i] instanceof JToggleButton)
                toggles++;
        assertEquals(1, toggles);
        Gui.click(archive);
        // getAccessControlList is not public, so it is called by reflection.
        final Method acl = RoomStorage.class.getDeclaredMethod("getAccessControlList");
        acl.setAccessible(true);
        final RoomStorage room = RoomStorage.get(session.getRoom());
        // The first click waits for the room's access list to gain an item, and the second click
        // waits for it to be empty again.
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() throws Exception {
                return ((AccessControlList) acl.invoke(room)).getAccessControlItems().hasMoreElements();
            }
        });
        Gui.click(archive);
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() throws Exception {
                return !((AccessControlList) acl.invoke(room)).getAccessControlItems().hasMoreElements();
            }
        });

        // the search provider's button hands a web search for the selected text to the context
        BeanApiTest.RecordingContext context = new BeanApiTest.RecordingContext();
        // The context is bound before the button is clicked.
        MNamingContext.bind("mbean.appcontext", context);
        final JEditorPane transcript = MessagePanel.editorOf(EditorAndChatWindowTest.transcript(frame));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                transcript.setText("lunch menu");
                transcript.selectAll();
                ((JButton) Gui.find(session, JButton.class, "Google")).doClick();
            }
        });
        // For example, the selected "lunch menu" is appended to SEARCH_URL as "lunch+menu", and it
        // is the only URL handed over.
        assertEquals("[" + GoogleSearchListener.SEARCH_URL + "lunch+menu]", context.urls.toString());
        frame.dispose();
    }
}
