package unnamed;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The login (LoginDialog.connect, as ConnectTask calls it) with no server at the address: the
 * error text and no connection. (A wrong and the right password are LoginJobTest's.)
 */
class LoginDialogTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void pointHome() {
        // This is set before any test, so the client's files go under the temporary folder.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void logout() {
        // Whatever a test left logged in does not carry into the next one.
        ClientEnv.cleanup();
    }

    @Test
    void noServerGivesTheErrorText() throws Exception {
        LoginDialog d = new LoginDialog(false);
        // Nothing listens at the free port, so connecting is refused.
        d.setServers(new String[] { "127.0.0.1:" + TestServer.freePort() });
        d.setUserName("alice");
        d.passwordField.setText("alice");
        String text = d.connect();
        assertTrue(text.contains("Connection refused"), text);
        // A failed connect leaves no session.
        assertNull(AppConfig.session);
    }
}
