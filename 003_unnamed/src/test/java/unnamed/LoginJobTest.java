package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logging in through the client's start (iIM.main) against the in-process server: a wrong
 * password, the right one, logging out and in again, the server going away and coming back,
 * and the auto-logon of the next start.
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
        String[] args = { "server=127.0.0.1:" + TestServer.port() };
        iIM.main(args);
        LoginDialog d = (LoginDialog) Gui.showing(LoginDialog.class);
        Gui.login(d, "alice", "nope", true);
        assertEquals("Authentication Failed", Gui.closeMessage());
        assertTrue(d.isShowing());

        Gui.login(d, "alice", "alice", true);
        final StatusListener contacts = (StatusListener) Gui.showing(StatusListener.class);
        assertEquals("alice@example.com", AppState.getUserId());

        Gui.click(contacts.logoutItem);
        d = (LoginDialog) Gui.showing(LoginDialog.class);
        assertNull(AppConfig.session);
        assertEquals("alice", d.getUserName());
        Gui.login(d, "alice", "alice", true);
        Gui.showing(StatusListener.class);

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
        iIM.main(args);
        Gui.waitFor(new Gui.Condition() {
            public boolean holds() {
                return AppConfig.session != null && contacts.isShowing();
            }
        });
    }
}
