package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.util.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 * The client's local files, in the folder .iim of the user's home: files saved from bytes
 * (data), the pictures of topic messages (topics), saved messages (messages/TYPE/ID) and,
 * when the storage type is negative, the user's contacts (contacts-UID.properties), which
 * are then kept here instead of on the server. Failures are logged.
 */
public final class ClientFiles {

    /**
     * Every path is fixed once, when the class loads, from user.home at that moment.
     */
    public static final String directory = new File(System.getProperty("user.home"), ".iim").getPath();
    public static final String dataDir = new File(directory, "data").getPath();
    /** Where the pictures of topic messages are kept, and where their HTML finds them. */
    public static final String topicMessages = new File(directory, "topics").getPath();
    /**
     * The same folder as topicMessages, under another name.
     */
    public static final String localDirectory = topicMessages;

    /**
     * Creates the folders, then, when the contacts are kept locally, adds the saved ones to
     * the user's settings.
     */
    public static void load() {
        // The folders are made on every load, whatever the storage type; mkdirs does nothing for
        // folders that already exist.
        new File(dataDir).mkdirs();
        new File(topicMessages).mkdirs();
        Properties settings = AppState.getProperties();
        // Zero or positive: the contacts come from the server and the local file is not read.
        if (PreferenceProperties.getStorageType(settings) >= 0)
            return;
        File f = contactsFile(AppState.getUserId());
        if (!f.exists())
            return;
        try {
            FileInputStream in = new FileInputStream(f);
            try {
                // load adds to the settings already held: keys in the file replace keys of the
                // same name, and all other keys stay.
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // After a failed read, whatever was read before the failure stays in the settings.
            AppConfig.log("loading " + f + ": " + e);
        }
    }

    /** Saves the settings that hold the contacts of the user uid. */
    public static void saveContacts(String uid) {
        File f = contactsFile(uid);
        try {
            // The folder is made first so that the stream can open even if load never ran.
            new File(directory).mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            try {
                // All the settings are written, not only the contacts keys; uid goes in as the
                // header comment.
                AppState.getProperties().store(out, uid);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            AppConfig.log("saving " + f + ": " + e);
        }
    }

    /** Saves the bytes as the named file among the data files; returns its path. */
    public static String saveFile(byte[] bytes, String name) {
        // name may contain subfolders, which are made before saving.
        File f = new File(dataDir, name);
        f.getParentFile().mkdirs();
        FileUtility.save(f, bytes);
        return f.getAbsolutePath();
    }

    /** Saves the message, serialized, as messages/TYPE/ID. */
    public static void storeMessage(Message msg, int type) {
        // Two messages with the same type and id share one file, and the later one overwrites the
        // earlier.
        File f = new File(new File(new File(directory, "messages"), String.valueOf(type)), msg.getMsgid());
        try {
            f.getParentFile().mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
            try {
                out.writeObject(msg);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            AppConfig.log("saving message " + f + ": " + e);
        }
    }

    static File contactsFile(String uid) {
        // The uid is used unchanged in the file name, so each user on this machine gets a file of
        // his own.
        return new File(directory, "contacts-" + uid + ".properties");
    }
}
