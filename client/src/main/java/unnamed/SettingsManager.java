package unnamed;

import java.util.Properties;

/**
 * Hands out the user's settings (AppState.getProperties).
 */
public final class SettingsManager {

    /**
     * Returns what AppState.getProperties returns, with nothing added here.
     */
    public static Properties getSettings() {
        return AppState.getProperties();
    }
}
