package unnamed;

import java.util.Properties;

/**
 * The preferences the idle check and the contact list ask for.
 */
public final class Preferences {

    /**
     * Read by the shared flag rule: only "true" counts, absent is false.
     */
    static final String CONTACT_LIST_READ_ONLY = "contacts.readonly";

    /** The idle time in minutes set in the communicator settings; 0 is off. */
    public static int getIdleTimeout(Properties p) {
        // Same key and default, 5, as the communicator settings.
        return PreferenceProperties.getIdleTime(p);
    }

    public static boolean isContactListReadOnly(Properties p) {
        return PreferenceProperties.getBoolean(p, CONTACT_LIST_READ_ONLY, false);
    }
}
