package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;

import java.awt.ComponentOrientation;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logging in through the client's start (iIM.main) against the in-process server: a wrong
 * password, the right one, logging out and in again, the server going away and coming back,
 * and the auto-logon of the next start; the help button opens the logon page under help_codebase
 * (handed to the browser layer), the start-up scripts run and a right-to-left orientation applies.
 */
class LoginJobTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void pointHome() {
        System.setProperty("user.home", home.toString());
    }

    @Test
    void logInOutAgainAfterTheServerWasAwayAndByItself() throws Exception {
        // The help address is only recorded, never opened.
        String[] args = { "server=127.0.0.1:" + TestServer.port(), "help_codebase=http://127.0.0.1:1/help" };
        File scripts = new File(ClientFiles.directory, "scripts");
        scripts.mkdirs();
        Files.write(new File(scripts, "scripts.txt").toPath(), "touch ran\n".getBytes());
        // Cleared so that this start loads the scripts again in the same JVM.
        ScriptRunner.loaded = false;
        // Set before the start, so the contact list is built right-to-left.
        ComponentUtil.setOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        iIM.main(args);
        LoginDialog d = (LoginDialog) Gui.showing(LoginDialog.class);
        // Recording starts before the click, so the openBrowser line is captured.
        ByteArrayOutputStream out = EditorAndChatWindowTest.record();
        Gui.click(d.helpButton);
        assertTrue(out.toString().contains("openBrowser http://127.0.0.1:1/help/logon.html"), out.toString());
        // A failed attempt shows the box and leaves the dialog open for the next try.
        Gui.login(d, "alice", "nope", true);
        assertEquals("Authentication Failed", Gui.closeMessage());
        assertTrue(d.isShowing());

        Gui.login(d, "alice", "alice", true);
        final Communicator contacts = (Communicator) Gui.showing(Communicator.class);
        assertEquals("alice@example.com", AppState.getUserId());
        // Switching back afterwards does not turn the already built contact list.
        ComponentUtil.setOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        assertFalse(contacts.statusView.getComponent(0).getComponentOrientation().isLeftToRight());
        // The scripts run apart from the login, so this waits up to 5 s (100 × 50 ms).
        for (int i = 0; i < 100 && !new File(scripts, "ran").exists(); i++)
            Thread.sleep(50);
        assertTrue(new File(scripts, "ran").exists());

        Gui.click(contacts.logoutItem);
        d = (LoginDialog) Gui.showing(LoginDialog.class);
        assertNull(AppConfig.session);
        // The user name stays in the dialog after logging out.
        assertEquals("alice", d.getUserName());
        Gui.login(d, "alice", "alice", true);
        Gui.showing(Communicator.class);

        // the server stops: the client says so, and is back once the server is
        final ConnectionFactory before = AppConfig.session;
        TestServer.stop();
        assertTrue(Gui.closeMessage().startsWith("The connection to the server was lost"));
        TestServer.start();
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                return AppConfig.session != null && AppConfig.session != before && contacts.isShowing();
            }
        });

        // logged out, the next start logs in by itself
        Gui.click(contacts.logoutItem);
        Gui.showing(LoginDialog.class);
        // A second start in the same JVM: the auto-logon chosen above logs in without the dialog,
        // and the same contact list shows again.
        iIM.main(args);
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                return AppConfig.session != null && contacts.isShowing();
            }
        });
    }
}
