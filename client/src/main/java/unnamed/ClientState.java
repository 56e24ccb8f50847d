package unnamed;

/**
 * The session environment as the status window, the login and the idle check see it: a few
 * more switches and whether the connection uses SSL. Everything else is ClientEnv's.
 */
public class ClientState extends ClientEnv {

    /**
     * These switches are static and shared by the whole client; they stay enabled until something
     * turns them off.
     */
    public static boolean repliesEnabled = true;
    public static boolean pollsEnabled = true;
    public static boolean fileTransferEnabled = true;
    /** Whether the login connects over SSL. */
    public static boolean useSsl = false;
}
