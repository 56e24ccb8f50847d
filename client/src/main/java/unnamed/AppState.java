package unnamed;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

import java.util.Properties;

/**
 * The logged-in user's state, read from what the login returned (AppConfig.environment):
 * the user, the queues and the user's settings. The settings are one Properties, the one
 * the server sent; getProperties, getSettings and getPreferences all return it.
 */
public final class AppState {

    public static Properties getProperties() {
        // Needs a completed login: this throws while AppConfig.environment is null. All three
        // settings getters return this same object, so a change made through one is seen through
        // all.
        return AppConfig.environment.userSettings;
    }

    public static Properties getSettings() {
        return getProperties();
    }

    public static Properties getPreferences() {
        return getProperties();
    }

    public static iIMUser getUser() {
        return AppConfig.environment.me;
    }

    public static iIMPrincipal getLocalUser() {
        return getUser();
    }

    public static String getUserId() {
        return getUser().getUID();
    }

    /** The user's own domain (server). */
    public static String getDomain() {
        return getUser().getServer();
    }

    public static ConnectionFactory getSession() {
        return AppConfig.session;
    }

    /** A value the server set for this session on the user (such as net.archive.enabled). */
    public static String getSessionValue(String key) {
        // Throws, like every getter here that goes through getUser, while no login has set the
        // environment.
        return getUser().getAttribute(key);
    }

    /** The session value, else the user's setting. */
    public static String getProperty(String key) {
        // Session values win: when both are set for a key, the user's setting is never returned.
        String value = getSessionValue(key);
        return value != null ? value : getProperties().getProperty(key);
    }

    public static iIMQueue[] getQueues() {
        return AppConfig.environment.queues;
    }

    /** Asks the server for the user's queues again; a failure keeps the ones held. */
    public static void resetQueues() {
        try {
            AppConfig.environment.queues = AppConfig.session.getQueues(null);
        } catch (CollaborationException e) {
            AppConfig.log("resetQueues: " + e);
        }
    }
}
