/*
 * Checks the client's preference and file holders against a fresh Config per test. It covers the
 * defaults before any change and the values read back after PreferenceProperties applies a chosen
 * set. It also covers a stored auto-logon being cleared only for the matching user, and contacts
 * reloaded or not depending on the storage type. user.home points at a temporary directory for the
 * whole class, and ClientEnv.cleanup runs after each test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.meltatra.im.net.Config;
import com.meltatra.im.net.iIMUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the client's core holders: preferences applied and read back, auto-logon
 * cleared, local contacts.
 */
class CoreStateTest {

    /**
     * Static, so one directory serves every test and already exists when the BeforeAll method
     * reads it.
     */
    @TempDir
    static Path home;

    Config config;

    @BeforeAll
    static void pointHome() {
        System.setProperty("user.home", home.toString());
    }

    @BeforeEach
    void login() {
        // A fresh Config, with alice as the user and empty settings, is installed before each test
        // so values from earlier tests do not carry over.
        config = new Config();
        config.me = new iIMUser("alice", "example.com", "Alice");
        config.userSettings = new Properties();
        AppConfig.environment = config;
    }

    @AfterEach
    void logout() {
        ClientEnv.cleanup();
    }

    @Test
    void preferencesReadBackAfterTheyAreApplied() {
        // Defaults seen before anything is applied: an idle timeout of 5 and show-buddy on.
        assertEquals(5, Preferences.getIdleTimeout(PreferenceStore.getCurrent()));
        assertTrue(PreferenceProperties.isShowBuddy(AppState.getProperties()));

        Properties chosen = new Properties();
        PreferenceProperties.setIdleTime(chosen, 15);
        PreferenceProperties.setSoundEnabled(chosen, true);
        PreferenceProperties.setNewsMessageSoundEnabled(chosen, true);
        PreferenceProperties.setChatFontSize(chosen, "18");
        PreferenceProperties.setShowTrayIcon(chosen, true);
        PreferenceProperties.setAlertChannel(chosen, true);
        // The chosen set is applied with false as the second argument, and the checks below read
        // it back through other holders. For example, the font size given as the string "18" reads
        // back as the int 18, and the news-message sound reads back through isAlertTpcSoundOn. The
        // send sound was never set, so it stays off.
        PreferenceProperties.applyProperties(chosen, false);

        assertEquals(15, Preferences.getIdleTimeout(PreferenceStore.getCurrent()));
        assertTrue(UserSettings.isSoundOn(AppState.getSettings()));
        assertTrue(UserSettings.isAlertTpcSoundOn(AppState.getSettings()));
        assertFalse(UserSettings.isSendSoundOn(AppState.getSettings()));
        assertEquals(18, UserSettings.getFontSize(AppState.getSettings()));
        assertTrue(PreferenceProperties.isTrayIconEnabled(AppState.getPreferences()));
        // The alerts flag is read by user id, not from the properties passed in.
        assertTrue(PreferenceProperties.isAlertsEnabled(AppState.getUserId()));
    }

    @Test
    void autoLogonClearedOnlyForItsUserAndServer() throws IOException {
        // The logon file sits in ClientFiles.directory; mkdirs creates that directory and any
        // missing parents in the fresh home.
        File f = new File(ClientFiles.directory, "logon.properties");
        f.getParentFile().mkdirs();
        Properties logon = new Properties();
        logon.setProperty("user", "alice");
        logon.setProperty("server", "im.example.com");
        logon.setProperty("password", "secret");
        logon.setProperty("autologon", "true");
        FileOutputStream out = new FileOutputStream(f);
        logon.store(out, null);
        out.close();

        // Same server but a different user, so the file is expected to stay as it is.
        PreferenceProperties.clearAutoLogon("bob", "im.example.com", false, true);
        assertEquals("true", read(f).getProperty("autologon"));

        // For alice on that server, autologon becomes "false" and the password is removed, while
        // the user name stays.
        PreferenceProperties.clearAutoLogon("alice", "im.example.com", false, true);
        Properties cleared = read(f);
        assertEquals("false", cleared.getProperty("autologon"));
        assertNull(cleared.getProperty("password"));
        assertEquals("alice", cleared.getProperty("user"));
    }

    @Test
    void contactsSavedAndLoadedLocallyOnlyForLocalStorage() {
        Properties settings = AppState.getProperties();
        // With storage type "-1", the saved contacts are expected back after load, which also
        // creates the data directory. With "0", load does not bring them back.
        settings.setProperty("storage.type", "-1");
        settings.setProperty("contacts", "bob@example.com");
        ClientFiles.saveContacts(AppState.getUserId());
        // Removed so that only load can put the value back.
        settings.remove("contacts");

        ClientFiles.load();
        assertEquals("bob@example.com", settings.getProperty("contacts"));
        assertTrue(new File(ClientFiles.dataDir).isDirectory());

        settings.remove("contacts");
        settings.setProperty("storage.type", "0");
        ClientFiles.load();
        assertNull(settings.getProperty("contacts"));
    }

    /**
     * Reads the file fresh from disk, so each assertion sees what clearAutoLogon last wrote.
     */
    static Properties read(File f) throws IOException {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(f);
        p.load(in);
        in.close();
        return p;
    }
}
