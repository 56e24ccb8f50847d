/*
 * Each typed getter reads one string key from the Properties it is given and falls back to its
 * default through the shared helpers getBoolean, getInt, getColor and getPoint, which also absorb
 * malformed values; each setter writes the value back as text. The getters and setters take any
 * Properties, so callers can fill a separate object that applyProperties later merges into
 * AppState's settings. The logon profile is handled apart from the settings: loadLogon and
 * storeLogon read and rewrite the whole file under ClientFiles.directory, and clearAutoLogon goes
 * through both.
 */
package unnamed;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The user's preferences, read and written as String values in the user's settings
 * Properties (which the server keeps). A key that is absent reads as its default: false,
 * 0, or what the settings panels start with (contact list shown, idle after 5 minutes,
 * topics refreshed every 15 seconds, tabs at the top, font size 12, black text).
 * The auto-logon profile is a local file, since it is needed before the login.
 */
public final class PreferenceProperties {

    /**
     * Key names as stored in the settings; renaming one makes every value saved under the old name
     * read as its default.
     */
    static final String SOUND = "sound.enabled";
    static final String SOUND_SEND = "sound.send";
    static final String SOUND_RECEIVE = "sound.receive";
    static final String SOUND_ALERT = "sound.alert";
    static final String SOUND_NEWS = "sound.news";
    static final String SOUND_STATUS = "sound.status";
    static final String SINGLE_START = "chat.singlestart";
    static final String SEND_ON_ENTER = "chat.sendonenter";
    static final String CHAT_COLOR = "chat.color";
    static final String CHAT_FONT_SIZE = "chat.fontsize";
    static final String SHOW_BUDDY = "communicator.showbuddy";
    static final String SHOW_TRAY_ICON = "communicator.showtrayicon";
    static final String HIDE_WHEN_MINIMIZED = "communicator.hidewhenminimized";
    static final String OFFLINE_STATUS = "communicator.offlinestatus";
    static final String STATUS_CHANGE_ALERT = "communicator.statuschangealert";
    static final String IDLE_TIME = "communicator.idletime";
    static final String FONT_COLOR = "communicator.fontcolor";
    static final String FONT_SIZE = "communicator.fontsize";
    static final String JOIN_GROUP_ROOMS = "communicator.joingrouprooms";
    static final String TOPIC_REFRESH_DELAY = "topic.refreshdelay";
    static final String SHOW_TOPIC = "topic.show";
    static final String HIDE_TOPIC = "topic.hide";
    static final String ROTATE_TOPIC = "topic.rotate";
    static final String HIDE_TOPIC_TABS = "topic.hidetabs";
    static final String HIDE_TOPIC_TOOLS = "topic.hidetools";
    static final String ALERT_CHANNEL = "topic.alertchannel";
    static final String TAB_PLACEMENT = "topic.tabplacement";
    static final String SHOW_NEWS = "topic.shownews";
    static final String SETTINGS_LOCATION = "settings.location";
    static final String STORAGE_TYPE = "storage.type";

    /** The local auto-logon profile: keys user, server, password, autologon. */
    static final String LOGON_FILE = "logon.properties";

    /**
     * Makes p's preferences the user's settings in force; with save they are also sent to
     * the server.
     */
    public static void applyProperties(Properties p, boolean save) {
        Properties current = AppState.getProperties();
        // When p is the settings object itself there is nothing to merge. putAll only adds and
        // overwrites, so a key missing from p keeps its current value rather than being cleared.
        if (p != current)
            current.putAll(p);
        // The whole merged settings object is saved, not just p's keys.
        if (save)
            UserPropertiesStore.save(AppState.getUser(), current, false);
    }

    /**
     * Turns auto-logon off in the local profile when it belongs to this user and server:
     * forgetPassword drops the stored password, forgetUser also the remembered user and server.
     */
    public static void clearAutoLogon(String user, String server, boolean forgetUser, boolean forgetPassword) {
        Properties logon = loadLogon();
        // The profile must name this user and server exactly; String.valueOf turns a null argument
        // into the text null, and an absent stored key makes equals false, so an empty profile
        // returns here without writing anything.
        if (!String.valueOf(user).equals(logon.getProperty("user"))
                || !String.valueOf(server).equals(logon.getProperty("server")))
            return;
        // Auto-logon goes off on every matching call, even with both forget flags false.
        logon.setProperty("autologon", "false");
        if (forgetPassword)
            logon.remove("password");
        if (forgetUser) {
            logon.remove("user");
            logon.remove("server");
        }
        // Rewrites the whole file from the edited copy.
        storeLogon(logon);
    }

    /** The local auto-logon profile; empty when there is none yet. */
    public static Properties loadLogon() {
        Properties logon = new Properties();
        try {
            // A missing file throws FileNotFoundException, an IOException, so it lands in the
            // catch below and an empty profile is returned.
            FileInputStream in = new FileInputStream(new File(ClientFiles.directory, LOGON_FILE));
            try {
                logon.load(in);
            } finally {
                // Closed in finally so the file is released even when load fails.
                in.close();
            }
        } catch (IOException e) {
            // no saved logon yet
        }
        return logon;
    }

    static void storeLogon(Properties logon) {
        try {
            // Creates the client directory first so the first store succeeds when it does not
            // exist yet; if it already exists this does nothing.
            new File(ClientFiles.directory).mkdirs();
            FileOutputStream out = new FileOutputStream(new File(ClientFiles.directory, LOGON_FILE));
            try {
                logon.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write is only logged; the caller cannot tell the profile was not saved.
            AppConfig.log("storing " + LOGON_FILE + ": " + e);
        }
    }

    /** Negative: the contacts are kept in the client's local files (ClientFiles). */
    public static int getStorageType(Properties p) {
        // An absent key reads as 0, not negative, so local contact files are used only when the
        // key is set below zero.
        return getInt(p, STORAGE_TYPE, 0);
    }

    public static Point getSettingsLocation(Properties p) {
        // An absent or malformed value gives 0,0 through getPoint.
        return getPoint(p, SETTINGS_LOCATION);
    }

    /** Whether the alerts topic is kept; read from the settings of the logged-in user. */
    public static boolean isAlertsEnabled(String userId) {
        return isAlertChannel(AppState.getProperties());
    }

    // sounds
    public static boolean isSoundEnabled(Properties p) { return getBoolean(p, SOUND, false); }
    public static void setSoundEnabled(Properties p, boolean b) { setBoolean(p, SOUND, b); }
    public static boolean isSendMessageSoundEnabled(Properties p) { return getBoolean(p, SOUND_SEND, false); }
    public static void setSendMessageSoundEnabled(Properties p, boolean b) { setBoolean(p, SOUND_SEND, b); }
    public static boolean isReceiveMessageSoundEnabled(Properties p) { return getBoolean(p, SOUND_RECEIVE, false); }
    public static void setReceiveMessageSoundEnabled(Properties p, boolean b) { setBoolean(p, SOUND_RECEIVE, b); }
    public static boolean isAlertSoundEnabled(Properties p) { return getBoolean(p, SOUND_ALERT, false); }
    public static void setAlertSoundEnabled(Properties p, boolean b) { setBoolean(p, SOUND_ALERT, b); }
    public static boolean isNewsMessageSoundEnabled(Properties p) { return getBoolean(p, SOUND_NEWS, false); }
    public static void setNewsMessageSoundEnabled(Properties p, boolean b) { setBoolean(p, SOUND_NEWS, b); }
    public static boolean isStatusChangeSoundEnabled(Properties p) { return getBoolean(p, SOUND_STATUS, false); }
    public static void setStatusChangeSoundEnabled(Properties p, boolean b) { setBoolean(p, SOUND_STATUS, b); }

    // chat
    public static boolean getSingleStart(Properties p) { return getBoolean(p, SINGLE_START, false); }
    public static void setSingleStart(Properties p, boolean b) { setBoolean(p, SINGLE_START, b); }
    /**
     * Unlike the other chat flags this one defaults to true, so Enter sends until the user turns
     * it off.
     */
    public static boolean getSendOnEnter(Properties p) { return getBoolean(p, SEND_ON_ENTER, true); }
    public static void setSendOnEnter(Properties p, boolean b) { setBoolean(p, SEND_ON_ENTER, b); }
    public static Color getChatColor(Properties p) { return getColor(p, CHAT_COLOR); }
    public static void setChatColor(Properties p, Color c) { setColor(p, CHAT_COLOR, c); }
    public static int getChatFontSize(Properties p) { return getInt(p, CHAT_FONT_SIZE, 12); }
    /**
     * The size is stored as given; text that is not an integer reads back as 12 through getInt.
     */
    public static void setChatFontSize(Properties p, String size) { p.setProperty(CHAT_FONT_SIZE, size); }

    // communicator
    public static boolean isShowBuddy(Properties p) { return getBoolean(p, SHOW_BUDDY, true); }
    public static void setShowBuddy(Properties p, boolean b) { setBoolean(p, SHOW_BUDDY, b); }
    public static boolean isShowTrayIcon(Properties p) { return getBoolean(p, SHOW_TRAY_ICON, false); }
    public static void setShowTrayIcon(Properties p, boolean b) { setBoolean(p, SHOW_TRAY_ICON, b); }
    /**
     * Same key as isShowTrayIcon, so the two always agree.
     */
    public static boolean isTrayIconEnabled(Properties p) { return isShowTrayIcon(p); }
    public static boolean isHideWhenMinimized(Properties p) { return getBoolean(p, HIDE_WHEN_MINIMIZED, false); }
    public static void setHideWhenMinimized(Properties p, boolean b) { setBoolean(p, HIDE_WHEN_MINIMIZED, b); }
    public static boolean isOfflineStatus(Properties p) { return getBoolean(p, OFFLINE_STATUS, false); }
    public static void setOfflineStatus(Properties p, boolean b) { setBoolean(p, OFFLINE_STATUS, b); }
    public static int getStatusChangeAlert(Properties p) { return getInt(p, STATUS_CHANGE_ALERT, 0); }
    public static void setStatusChangeAlert(Properties p, int i) { p.setProperty(STATUS_CHANGE_ALERT, String.valueOf(i)); }
    /** Minutes without input before the status turns idle; 0 turns the idle check off. */
    public static int getIdleTime(Properties p) { return getInt(p, IDLE_TIME, 5); }
    public static void setIdleTime(Properties p, int minutes) { p.setProperty(IDLE_TIME, String.valueOf(minutes)); }
    public static Color getFontColor(Properties p) { return getColor(p, FONT_COLOR); }
    public static void setFontColor(Properties p, Color c) { setColor(p, FONT_COLOR, c); }
    public static int getFontSize(Properties p) { return getInt(p, FONT_SIZE, 12); }
    public static void setFontSize(Properties p, String size) { p.setProperty(FONT_SIZE, size); }
    public static boolean isJoinGroupRooms(Properties p) { return getBoolean(p, JOIN_GROUP_ROOMS, false); }

    // topics
    /** Milliseconds between topic refreshes. */
    public static int getTopicRefreshDelay(Properties p) { return getInt(p, TOPIC_REFRESH_DELAY, 15000); }
    /**
     * Stored in milliseconds, e.g. 30000 for 30 seconds; NewsWindow feeds it to its rotation
     * Timer.
     */
    public static void setTopicRefreshDelay(Properties p, int ms) { p.setProperty(TOPIC_REFRESH_DELAY, String.valueOf(ms)); }
    public static boolean isShowTopic(Properties p) { return getBoolean(p, SHOW_TOPIC, false); }
    public static void setShowTopic(Properties p, boolean b) { setBoolean(p, SHOW_TOPIC, b); }
    public static boolean isHideTopic(Properties p) { return getBoolean(p, HIDE_TOPIC, false); }
    public static void setHideTopic(Properties p, boolean b) { setBoolean(p, HIDE_TOPIC, b); }
    public static boolean isRotateTopic(Properties p) { return getBoolean(p, ROTATE_TOPIC, false); }
    public static void setRotateTopic(Properties p, boolean b) { setBoolean(p, ROTATE_TOPIC, b); }
    public static boolean isHideTopicTabs(Properties p) { return getBoolean(p, HIDE_TOPIC_TABS, false); }
    public static void setHideTopicTabs(Properties p, boolean b) { setBoolean(p, HIDE_TOPIC_TABS, b); }
    public static boolean isHideTopicTools(Properties p) { return getBoolean(p, HIDE_TOPIC_TOOLS, false); }
    public static void setHideTopicTools(Properties p, boolean b) { setBoolean(p, HIDE_TOPIC_TOOLS, b); }
    public static boolean isAlertChannel(Properties p) { return getBoolean(p, ALERT_CHANNEL, false); }
    public static void setAlertChannel(Properties p, boolean b) { setBoolean(p, ALERT_CHANNEL, b); }
    /**
     * Read as raw text with default Top; NewsWindow.rebuild puts the tabs at the top for any value
     * other than its bottom, left and right constants.
     */
    public static String getTabPlacement(Properties p) { return p.getProperty(TAB_PLACEMENT, "Top"); }
    public static void setTabPlacement(Properties p, String placement) { p.setProperty(TAB_PLACEMENT, placement); }
    public static boolean isShowNews(Properties p) { return getBoolean(p, SHOW_NEWS, false); }
    public static void setShowNews(Properties p, boolean b) { setBoolean(p, SHOW_NEWS, b); }

    static boolean getBoolean(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        // A present value counts as true only when it is true in any case after trimming: " TRUE "
        // gives true, while "1", "yes" or an empty string give false rather than the default.
        return v == null ? def : "true".equalsIgnoreCase(v.trim());
    }

    static void setBoolean(Properties p, String key, boolean b) {
        p.setProperty(key, String.valueOf(b));
    }

    static int getInt(Properties p, String key, int def) {
        try {
            // The default is passed as text so an absent key parses straight back to def; trim
            // accepts " 15000 ", and a value such as "15s" or one beyond int range throws
            // NumberFormatException and returns def.
            return Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Stored as the decimal RGB value; black when absent. */
    static Color getColor(Properties p, String key) {
        // Color(int) takes the low 24 bits as red, green and blue, fully opaque: 16711680
        // (0xff0000) gives red 255, green 0, blue 0.
        return new Color(getInt(p, key, 0));
    }

    static void setColor(Properties p, String key, Color c) {
        // Masking drops alpha so the stored text stays positive: opaque red's getRGB is -65536
        // (0xffff0000), stored as 16711680.
        p.setProperty(key, String.valueOf(c.getRGB() & 0xffffff));
    }

    /** Stored as "x,y"; a window's own default, 0,0, when absent. */
    static Point getPoint(Properties p, String key) {
        String v = p.getProperty(key, "0,0");
        // With no comma indexOf gives -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException, caught below as a RuntimeException.
        int comma = v.indexOf(',');
        try {
            // "120, 40" yields (120, 40) after trimming each side; "120," or "a,b" throws
            // NumberFormatException and falls to 0,0.
            return new Point(Integer.parseInt(v.substring(0, comma).trim()),
                             Integer.parseInt(v.substring(comma + 1).trim()));
        } catch (RuntimeException e) {
            return new Point(0, 0);
        }
    }
}
