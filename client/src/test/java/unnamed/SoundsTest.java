package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltatra.im.client.iIM;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The sounds of the client's events with the user's settings from the server: sending a chat
 * message, an alert and the first show of the contact list ask Java Sound for their sound (with no
 * audio device here the request for a line fails and SoundPlayer logs it); the switches of the
 * Sound panel turn them off. A contact's status change (ContactsJobTest), a chat message received
 * (RoomsJobTest) and a news message (NewsJobTest) sound too.
 */
class SoundsTest {

    @AfterEach
    void logout() {
        // Each test's login is closed and the client's holders cleaned after it.
        AppConfig.session.close();
        ClientEnv.cleanup();
    }

    @Test
    void eventsAskJavaSoundForTheirSoundUntilTheSoundPanelTurnsThemOff() throws Exception {
        TestServer.loginAsClient("alice");
        // One iIM instance is made only if there is none yet.
        if (iIM.instance == null)
            iIM.instance = new iIM();
        SoundOptionsPanel panel = soundsOn();
        // The order follows requests(): a sent message, an alert, then the first show of the
        // contact list.
        assertEquals("[send.wav, alert.wav, soundon.wav]", requests());

        SoundOptionsPanel.getSendMessageBox(panel).setSelected(false);
        SoundOptionsPanel.getAlertBox(panel).setSelected(false);
        // Saving into the properties is enough for the two switches: the next request sees only
        // the contact list sound.
        panel.saveSettings(AppState.getProperties());
        assertEquals("[soundon.wav]", requests());
        // With the master switch off, nothing sounds, even though the send switch is on again. The
        // sounds are reloaded to pick that up.
        SoundOptionsPanel.getSoundEnabledBox(panel).setSelected(false);
        SoundOptionsPanel.getSendMessageBox(panel).setSelected(true);
        panel.saveSettings(AppState.getProperties());
        SoundManager.loadSounds();
        assertEquals("[]", requests());
    }

    /** The Sound panel's switches all on for the logged-in user, applied as at login. */
    static SoundOptionsPanel soundsOn() {
        SoundOptionsPanel panel = new SoundOptionsPanel();
        // All six switches, the master switch among them.
        JCheckBox[] boxes = { SoundOptionsPanel.getSoundEnabledBox(panel), SoundOptionsPanel.getSendMessageBox(panel),
            SoundOptionsPanel.getReceiveMessageBox(panel), SoundOptionsPanel.getAlertBox(panel),
            SoundOptionsPanel.getStatusChangeBox(panel), SoundOptionsPanel.getNewsMessageBox(panel) };
        for (int i = 0; i < boxes.length; i++)
            boxes[i].setSelected(true);
        panel.saveSettings(AppState.getProperties());
        SoundManager.loadSounds();
        return panel;
    }

    /** The sounds asked of Java Sound for a sent message, an alert and the first contact list. */
    String requests() throws Exception {
        // System.out is swapped only for these events and restored in finally, even if
        // invokeAndWait throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush, so every logged line is in the buffer when it is read.
        System.setOut(new PrintStream(log, true));
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    new ChatEditor(null, null, null).sendMessage();
                    BaseFrame alert = new BaseFrame();
                    alert.alertUser();
                    alert.dispose();
                    // what BuddyListManager.showBuddyList plays at the contact list's first show
                    SoundManager.playSound(SoundManager.soundOnSound);
                }
            });
        } finally {
            System.setOut(out);
        }
        Vector sounds = new Vector();
        // Only the failed requests for a line are counted. The group is the file name after the
        // last slash of the sound's URL.
        Matcher m = Pattern.compile("SoundPlayer.playUrl \\S*/(\\w+\\.wav): java.lang.IllegalArgumentException: No line matching")
                .matcher(log.toString());
        while (m.find())
            sounds.addElement(m.group(1));
        return sounds.toString();
    }
}
