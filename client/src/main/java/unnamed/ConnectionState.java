package unnamed;

/**
 * Tells whether the client is connected to the server.
 */
public final class ConnectionState {

    public static boolean isConnected() {
        // False before the first session exists as well as after a disconnect.
        return AppConfig.session != null && AppConfig.session.isConnected();
    }
}
