package unnamed;

import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

import java.util.Properties;

/**
 * Saves a user's settings on the server, which keeps them; merge adds them to those stored
 * instead of replacing them. A failure is logged.
 */
public final class UserPropertiesStore {

    public static void save(iIMUser user, Properties p, boolean merge) {
        try {
            // With merge false, stored settings missing from p are replaced, not kept. The caller
            // is never told of a failure; only the log shows it.
            AppConfig.session.saveUserSettings(user, p, merge);
        } catch (CollaborationException e) {
            AppConfig.log("saving the settings of " + user + ": " + e);
        }
    }
}
