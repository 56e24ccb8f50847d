package unnamed;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.server.RoomStorage;
import com.sun.im.provider.AccessControlList;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.nio.file.Path;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plug-ins through the client's start (iIM.main): the archive bean named in the start argument
 * mbean.classes puts its toggle in a new conference's toolbar, and the toggle has the server
 * archive the room for the user.
 */
class PluginsJobTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void pointHome() {
        System.setProperty("user.home", home.toString());
    }

    @Test
    void archiveBeanNamedInTheStartArgumentsArchivesTheConference() throws Exception {
        iIM.main(new String[] { "server=127.0.0.1:" + TestServer.port(), "mbean.classes=unnamed.ArchiveBeanFactory" });
        Gui.login((LoginDialog) Gui.showing(LoginDialog.class), "alice", "alice", false);
        Gui.showing(StatusListener.class);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                iIM.startConference(new iIMPrincipal[0]);
            }
        });
        ChatFrame frame = (ChatFrame) Gui.showing(ChatFrame.class);
        final ChatSession session = EditorAndChatWindowTest.session(frame);
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                return ChatSession.isJoinCompleted(session);
            }
        });
        JToggleButton archive = toggle(session);
        assertNotNull(archive.getIcon());
        Gui.click(archive);
        final Method acl = RoomStorage.class.getDeclaredMethod("getAccessControlList");
        acl.setAccessible(true);
        final RoomStorage room = RoomStorage.get(session.getRoom());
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
        frame.dispose();
    }

    static JToggleButton toggle(Container c) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JToggleButton)
                return (JToggleButton) children[i];
            if (children[i] instanceof Container && toggle((Container) children[i]) != null)
                return toggle((Container) children[i]);
        }
        return null;
    }
}
