package unnamed;

import com.meltatra.im.net.iIMPrincipal;

import java.util.Vector;

/**
 * The switches of the received-alert window and the encoding of the files it saves.
 */
public class ClientConfig extends AppConfig {

    public static boolean replyEnabled = true;
    public static boolean forwardEnabled = true;
    public static boolean addContactEnabled = true;
    /**
     * The charset name the alert window uses when it writes files.
     */
    public static String encoding = "UTF-8";

    /**
     * Hands the array as given to the inherited toVector.
     */
    public static Vector toPrincipalVector(iIMPrincipal[] principals) {
        return toVector(principals);
    }
}
