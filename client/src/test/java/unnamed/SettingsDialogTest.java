package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The settings window through the client's start against a real server: opened from the contact
 * list, one value changed on each panel and applied is kept in the user's settings on the server
 * and shown again after a new login; the access list (allow-none with a user picked from the
 * server) lets only that user watch the presence; while the window is open the settings are
 * locked. An idle time the list does not offer shows as its default, five minutes.
 */
class SettingsDialogTest {

    /**
     * Set by open to the settings window now showing.
     */
    SettingsDialog dialog;

    @Test
    void oneValuePerPanelIsSavedOnTheServerAndReadBackAfterANewLogin() throws Exception {
        Communicator contacts = open(Gui.start("alice", null));
        // The settings stay locked while the window is open and are unlocked once OK is clicked.
        assertTrue(SettingsDialog.isLocked());
        // each value is turned to what it was not (its default may be either)
        final boolean[] before = values();
        // the picker is modal: the click returns when it closes
        SwingUtilities.invokeLater(new Runnable() {
            // invokeLater, because the click does not return until the modal picker is closed,
            // which the next steps do.
            public void run() {
                dialog.accessPanel.addButton.doClick();
            }
        });
        final UserPickerDialog picker = (UserPickerDialog) Gui.showing(UserPickerDialog.class);
        final CountDownLatch saved = new CountDownLatch(1);
        // Search for bob, take the first found, add him, then close the picker with OK.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                picker.searchField.setText("bob");
                picker.searchButton.doClick();
                picker.foundList.setSelectedIndex(0);
                picker.addButton.doClick();
                picker.buttonBar.okButton.doClick();
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog.communicatorPanel.userStatusChangeBox.setSelected(!before[0]);
                dialog.chatPanel.sendOnEnterCheck.setSelected(!before[1]);
                SoundOptionsPanel.getAlertBox(dialog.soundPanel).setSelected(!before[2]);
                dialog.topicPanel.rotateTopicCheck.setSelected(!before[3]);
                dialog.accessPanel.defaultCombo.setSelectedIndex(1); // allow none but the list
                dialog.buttonBar.okButton.doClick();
                // the saves run on the task queue; this runs after them
                AppConfig.taskQueue.addRunnable(new Runnable() {
                    public void run() {
                        saved.countDown();
                    }
                });
            }
        });
        assertFalse(SettingsDialog.isLocked());
        // Waits up to ten seconds for the saves queued by OK.
        assertTrue(saved.await(10, TimeUnit.SECONDS));
        // bob, on the list, sees alice online; admin, left out, sees her offline
        assertEquals(1, watch("bob"));
        // Admin is not on the list, so he sees a different status from bob.
        assertEquals(2, watch("admin"));

        Gui.click(contacts.logoutItem);
        Gui.login((LoginDialog) Gui.showing(LoginDialog.class), "alice", "alice", false);
        contacts = open((Communicator) Gui.showing(Communicator.class));
        boolean[] after = values();
        // After the new login every value is the opposite of what it was before.
        for (int i = 0; i < before.length; i++)
            assertEquals(!before[i], after[i], "panel " + i);
        // The allow-none default and bob on the list are both read back from the server.
        assertEquals(1, dialog.accessPanel.defaultCombo.getSelectedIndex());
        assertEquals("bob@example.com", ((iIMPrincipal) dialog.accessPanel.userList.getModel().getElementAt(0)).getUID());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog.closeDialog();
            }
        });
        Gui.click(contacts.logoutItem);
    }

    @Test
    void anIdleTimeTheListDoesNotOfferShowsFiveMinutes() throws Exception {
        Communicator contacts = Gui.start("bob", null);
        // 45 is set before the window opens, so the window shows it as the default, at index 1.
        PreferenceProperties.setIdleTime(AppState.getProperties(), 45);
        open(contacts);
        assertEquals(1, dialog.communicatorPanel.idleComboBox.getSelectedIndex());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog.closeDialog();
            }
        });
        Gui.click(contacts.logoutItem);
    }

    /** Opens the user's settings from the contact list. */
    Communicator open(Communicator contacts) throws Exception {
        Gui.click(contacts.settingsItem);
        dialog = (SettingsDialog) Gui.showing(SettingsDialog.class);
        return contacts;
    }

    /** The values changed: one on each of the Communicator, Chat, Sound and News panels. */
    boolean[] values() throws Exception {
        // The order Communicator, Chat, Sound, News matches the indices used by before and after.
        final boolean[] v = new boolean[4];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                v[0] = dialog.communicatorPanel.userStatusChangeBox.isSelected();
                v[1] = dialog.chatPanel.sendOnEnterCheck.isSelected();
                v[2] = SoundOptionsPanel.getAlertBox(dialog.soundPanel).isSelected();
                v[3] = dialog.topicPanel.rotateTopicCheck.isSelected();
            }
        });
        return v;
    }

    /** The presence status of alice as the user sees it when he watches her. */
    int watch(String user) throws Exception {
        ConnectionFactory cf = TestServer.connect(user, user);
        cf.login();
        // The status asked for is that of the user logged in through the client, alice.
        int status = cf.getUserStatus(new iIMQueue(AppState.getUser()), false).getStatus();
        cf.close();
        return status;
    }
}
