package unnamed;

/**
 * The switches of the sounds the client may play; the user's own choice is in the settings
 * (UserSettings).
 */
public class ClientUtil extends AppConfig {

    /**
     * Each switch is on by default; the user's settings decide as well.
     */
    public static boolean alertSounds = true;
    public static boolean alertTpcSounds = true;
    public static boolean messageSounds = true;
    public static boolean statusSounds = true;
}
