package unnamed;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.Destination;
import com.sun.im.service.CollaborationException;

import java.util.Vector;

/**
 * The connections of the session to its queues, topics and rooms: getConnection opens one
 * per destination (the session keeps it) and remembers it until it is closed, so that all can
 * be closed at logout. Server errors are logged.
 */
public final class ConnectionManager {

    /**
     * Static, so the list covers the whole process; Vector synchronizes each call.
     */
    private static Vector connections = new Vector();

    /** The session's connection to the destination, made the first time. */
    public static Connection getConnection(Destination destination) {
        Connection c = AppConfig.session.createConnection(destination);
        // contains uses equals, so a connection handed back again for the same destination is
        // recorded only once.
        if (c != null && !connections.contains(c))
            connections.addElement(c);
        return c;
    }

    public static Connection[] getConnections() {
        // A copy, so closing connections while walking the array does not disturb it.
        Connection[] all = new Connection[connections.size()];
        connections.copyInto(all);
        return all;
    }

    /** Starts receiving from the destination; archive is sent with the start (and the stop). */
    public static void startConnection(Connection c, boolean archive) {
        // Archive is set before start, so the start request carries it.
        c.setArchive(archive);
        try {
            c.start();
        } catch (CollaborationException e) {
            // Errors are logged and swallowed, so the caller cannot tell whether receiving
            // started.
            AppConfig.log("ConnectionManager.startConnection " + c.getName() + ": " + e);
        }
    }

    public static void stopConnection(Connection c) {
        try {
            c.stop();
        } catch (CollaborationException e) {
            AppConfig.log("ConnectionManager.stopConnection " + c.getName() + ": " + e);
        }
    }

    /**
     * Stops the connection and forgets it; a connection never made (null) is skipped.
     */
    public static void closeConnection(Connection c) {
        if (c == null)
            return;
        stopConnection(c);
        // Removed even when stop failed, since stopConnection only logs the error.
        connections.removeElement(c);
    }
}
