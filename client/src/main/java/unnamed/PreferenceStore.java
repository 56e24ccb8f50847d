package unnamed;

import java.util.Properties;

/**
 * Hands out the preferences in force: the user's settings (AppState.getProperties).
 */
public final class PreferenceStore {

    public static Properties getCurrent() {
        // Returned unwrapped; no defaults are filled in here.
        return AppState.getProperties();
    }
}
