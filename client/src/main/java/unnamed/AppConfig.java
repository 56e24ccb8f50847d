package unnamed;

import com.meltatra.im.net.Config;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.util.BrowserLauncher;
import com.meltatra.im.util.Worker;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The client's static environment: the feature switches, the connection to the server
 * (session), the Config the login returned (environment), the task queue and the log.
 * Each value is held here once; ClientEnv, ClientState, ClientConfig and ClientUtil extend
 * this class, so ClientEnv.session, ClientState.session and AppConfig.session are one field.
 */
public class AppConfig {

    /** The connected and logged-in connection to the server; null while logged out. */
    public static ConnectionFactory session = null;
    /** What the login returned: the user, queues, topics and the user's settings. */
    public static Config environment = null;
    /** Background work of the client; started by ClientEnv.initServices. */
    public static Worker taskQueue = null;

    /**
     * Off by default; it gates debug and the debugOnly form of log.
     */
    public static boolean debug = false;

    /**
     * Feature switches default to on; the restriction and SSL switches below default to off.
     */
    public static boolean messagingEnabled = true;
    public static boolean alertsEnabled = true;
    public static boolean newsEnabled = true;
    public static boolean presenceEnabled = true;
    public static boolean attachmentsEnabled = true;
    public static boolean buddyListEnabled = true;
    public static boolean buddyListRequested = false;
    public static boolean showStatusButton = true;
    public static boolean statusMenuEnabled = true;
    public static boolean trayIconDisabled = false;

    public static boolean restrictedLogon = false;
    public static boolean secureMode = false;
    public static boolean sslOnly = false;
    public static boolean sslSelectable = false;
    public static boolean sslUnavailable = false;
    public static Object sslSettings = null;

    /** Prints the text when debugging is on. */
    public static void debug(String s) {
        if (debug)
            System.out.println(s);
    }

    public static void debug(Object o) {
        debug(String.valueOf(o));
    }

    /** Prints the text. */
    public static void log(String s) {
        System.out.println(s);
    }

    /** Prints the text; when debugOnly is set, only while debugging is on. */
    public static void log(String s, boolean debugOnly) {
        if (!debugOnly || debug)
            log(s);
    }

    public static void logDebug(String s) {
        log(s, true);
    }

    /**
     * The server looks rooms up ignoring case, so room names are compared in lower case,
     * without surrounding blanks.
     */
    public static String normalizeName(String name) {
        // A null name throws. Example: " Lobby " becomes "lobby". toLowerCase uses the default
        // locale.
        return name.trim().toLowerCase();
    }

    /**
     * The name a new topic gets from what the user typed; the server keeps topic names as
     * they are, so only surrounding blanks go.
     */
    public static String toTopicUid(String displayName) {
        // Example: "  News  " becomes "News"; case is kept.
        return displayName.trim();
    }

    /** Saves the attachment among the client's files and opens it in the desktop's viewer. */
    public static void openAttachment(String name, byte[] data) throws Exception {
        // Failures from saving or from opening the viewer propagate to the caller.
        String path = ClientFiles.saveFile(data, name);
        BrowserLauncher.openURL(new File(path).toURI().toString());
    }

    /** Opens the URL in the web browser; a failure is logged. */
    public static void openBrowser(String url) {
        try {
            BrowserLauncher.openURL(url);
        } catch (Exception e) {
            // Any exception is logged and swallowed, so callers carry on.
            log("openBrowser " + url + ": " + e);
        }
    }

    public static Vector toVector(Object[] items) {
        // A null array throws; the capacity equals the array length.
        Vector v = new Vector(items.length);
        for (int i = 0; i < items.length; i++)
            v.addElement(items[i]);
        return v;
    }

    public static Vector toVector(Enumeration e) {
        Vector v = new Vector();
        // Drains the enumeration, so it is exhausted afterwards.
        while (e.hasMoreElements())
            v.addElement(e.nextElement());
        return v;
    }
}
