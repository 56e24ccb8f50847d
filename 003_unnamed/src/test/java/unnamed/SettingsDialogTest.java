package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings window against a real server: a setting changed there and applied is kept in the
 * user's settings on the server and shown again after a new login; while the window is open the
 * settings are locked.
 */
class SettingsDialogTest {

    @TempDir
    static Path home;

    SettingsDialog dialog;

    @BeforeAll
    static void pointHome() {
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void logout() {
        AppConfig.session.close();
        ClientEnv.cleanup();
    }

    @Test
    void appliedSettingIsSavedOnTheServerAndReadBackAfterANewLogin() throws Exception {
        open();
        assertTrue(SettingsDialog.isLocked());
        // the setting is turned to what it was not (its default may be either)
        final boolean before = dialog.chatPanel.sendOnEnterCheck.isSelected();
        final CountDownLatch saved = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog.chatPanel.sendOnEnterCheck.setSelected(!before);
                dialog.buttonBar.applyButton.doClick();
                // the save runs on the task queue; this runs after it
                AppConfig.taskQueue.addRunnable(new Runnable() {
                    public void run() {
                        saved.countDown();
                    }
                });
                dialog.closeDialog();
            }
        });
        assertFalse(SettingsDialog.isLocked());
        assertTrue(saved.await(10, TimeUnit.SECONDS));
        AppConfig.session.close();
        ClientEnv.cleanup();

        open();
        assertEquals(!before, dialog.chatPanel.sendOnEnterCheck.isSelected());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog.closeDialog();
            }
        });
    }

    /** Logs alice in as the client does and opens her settings. */
    void open() throws Exception {
        AppConfig.session = TestServer.connect("alice", "alice");
        AppConfig.environment = AppConfig.session.login();
        ClientEnv.initServices();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog = new SettingsDialog(AppState.getUser());
                FrameRegistry.showWindow(dialog, false, true);
            }
        });
    }
}
