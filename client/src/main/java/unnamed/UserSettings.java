package unnamed;

import java.awt.Color;
import java.util.Properties;

/**
 * The preferences of the compose editor and of the sounds, as the editor and the sound
 * player ask for them; they read the keys PreferenceProperties writes.
 */
public final class UserSettings {

    /**
     * This key is read only here, with a default of false, so the enhanced editor stays off unless
     * the key is set.
     */
    static final String EDITOR_ENHANCEMENT = "chat.enhancededitor";

    /** The compose font size. */
    public static int getFontSize(Properties p) {
        // Each getter only forwards to PreferenceProperties, so keys, defaults and parsing are all
        // defined there.
        return PreferenceProperties.getChatFontSize(p);
    }

    /** The compose text colour. */
    public static Color getFontColor(Properties p) {
        return PreferenceProperties.getChatColor(p);
    }

    public static boolean isEditorEnhancementOn(Properties p) {
        return PreferenceProperties.getBoolean(p, EDITOR_ENHANCEMENT, false);
    }

    public static boolean isSoundOn(Properties p) {
        return PreferenceProperties.isSoundEnabled(p);
    }

    public static boolean isSendSoundOn(Properties p) {
        return PreferenceProperties.isSendMessageSoundEnabled(p);
    }

    public static boolean isReceiveSoundOn(Properties p) {
        return PreferenceProperties.isReceiveMessageSoundEnabled(p);
    }

    public static boolean isAlertSoundOn(Properties p) {
        return PreferenceProperties.isAlertSoundEnabled(p);
    }

    /** The sound of a new message in the news (alert topic). */
    public static boolean isAlertTpcSoundOn(Properties p) {
        return PreferenceProperties.isNewsMessageSoundEnabled(p);
    }

    public static boolean isStatusSoundOn(Properties p) {
        return PreferenceProperties.isStatusChangeSoundEnabled(p);
    }
}
