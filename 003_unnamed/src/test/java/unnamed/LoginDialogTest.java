package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The login (LoginDialog.connect, as ConnectTask calls it) against a real server: the right
 * password leaves the client connected and the logon remembered; a wrong password or no
 * server gives the error text and no connection.
 */
class LoginDialogTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void pointHome() {
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void logout() {
        if (AppConfig.session != null)
            AppConfig.session.close();
        ClientEnv.cleanup();
    }

    @Test
    void rightPasswordConnectsAndIsRemembered() throws Exception {
        LoginDialog d = dialog("127.0.0.1:" + TestServer.port(), "alice", "alice");
        d.autoLogonBox.setSelected(true);
        assertNull(d.connect());
        assertTrue(ConnectionState.isConnected());
        assertEquals("alice@example.com", AppState.getUserId());
        assertTrue(ClientEnv.autoLogon);
        Properties logon = new Properties();
        FileInputStream in = new FileInputStream(new File(ClientFiles.directory, "logon.properties"));
        logon.load(in);
        in.close();
        assertEquals("alice", logon.getProperty("user"));
        assertEquals("127.0.0.1:" + TestServer.port(), logon.getProperty("server"));
        assertEquals("true", logon.getProperty("autologon"));
        assertEquals("alice", logon.getProperty("password"));
    }

    @Test
    void wrongPasswordOrNoServerGivesTheErrorText() throws Exception {
        String text = dialog("127.0.0.1:" + TestServer.port(), "alice", "nope").connect();
        assertTrue(text.startsWith("Authentication Failed"), text);
        assertNull(AppConfig.session);

        text = dialog("127.0.0.1:" + TestServer.freePort(), "alice", "alice").connect();
        assertTrue(text.contains("Connection refused"), text);
        assertNull(AppConfig.session);
    }

    static LoginDialog dialog(String server, String user, String password) {
        LoginDialog d = new LoginDialog(false);
        d.setServers(new String[] { server });
        d.setUserName(user);
        d.passwordField.setText(password);
        return d;
    }
}
