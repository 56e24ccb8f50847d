package unnamed;

import com.sun.im.service.CollaborationException;

import com.meltatra.im.util.Worker;

import java.util.Properties;

/**
 * The client's session environment as ChatClient and the settings panels see it: the
 * switches of the communicator, who logged on where, and the steps around a session.
 * The connection and the login Config are AppConfig.session and AppConfig.environment,
 * reached here by inheritance.
 */
public class ClientEnv extends AppConfig {

    public static boolean contactListEnabled = true;
    public static boolean autoRoomsEnabled = true;
    public static boolean groupRoomsEnabled = true;
    public static boolean idleStatusEnabled = true;
    public static boolean restrictedMode = false;
    public static boolean scriptsDisabled = false;

    /** Whether the client logs on by itself; the login sets it, the settings may turn it off. */
    public static boolean autoLogon = false;
    public static String logonUser = null;
    public static String logonServer = null;

    /** Starts the task queue the first time a session starts. */
    public static void initServices() {
        // Checked so that a later session keeps the running queue instead of starting another
        // Worker.
        if (taskQueue == null)
            taskQueue = new Worker(1);
    }

    /** Reads the user's settings from the server again, into the Properties the client holds. */
    public static void reloadSettings() {
        try {
            // The settings are cleared only after the server has answered, so a failing call
            // leaves the old ones in place. A null answer leaves them empty.
            Properties p = session.getUserSettings(environment.me);
            environment.userSettings.clear();
            if (p != null)
                environment.userSettings.putAll(p);
        } catch (CollaborationException e) {
            log("reloadSettings: " + e);
        }
    }

    /** A value of the client's configuration (the start arguments), or def. */
    public static String getConfigValue(String key, String def) {
        // Only a missing key gives def; an empty value is returned as it is.
        String value = WebStartManager.getProperty(key);
        return value != null ? value : def;
    }

    /** The browser window name (target) has no meaning outside a browser. */
    public static void showUrl(String url, String target) {
        openBrowser(url);
    }

    /** Before logging out: the user's settings go back to the server when saveSettings is set. */
    public static void shutdown(boolean merge, boolean saveSettings) {
        // merge is passed unchanged to the store; without saveSettings nothing is written.
        if (saveSettings)
            UserPropertiesStore.save(AppState.getUser(), AppState.getProperties(), merge);
    }

    /** After logging out: the closed connection and its Config are dropped. */
    public static void cleanup() {
        // Must come last: after this, session and environment are null, so reloadSettings and
        // anything else using them cannot run until they are set again.
        session = null;
        environment = null;
    }
}
