package unnamed;

import java.awt.Point;
import java.util.Properties;

/**
 * The preferences of the window of a received alert: silent, flashing, where it opens.
 */
public final class AlertPreferences {

    static final String SILENT = "alert.silent";
    static final String FLASH = "alert.flash";
    static final String WINDOW_LOCATION = "alert.location";

    /**
     * Both flags default to false when the key is absent, so alerts sound and do not flash unless
     * the user sets them.
     */
    public static boolean isSilent(Properties p) {
        return PreferenceProperties.getBoolean(p, SILENT, false);
    }

    public static boolean isFlashEnabled(Properties p) {
        return PreferenceProperties.getBoolean(p, FLASH, false);
    }

    public static Point getWindowLocation(Properties p) {
        return PreferenceProperties.getPoint(p, WINDOW_LOCATION);
    }
}
