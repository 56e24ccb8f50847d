package unnamed;

/**
 * The logged-in session of a client as iIM holds it (iIM.loginHandler). ChatClient's
 * disconnectAll calls logout before it closes the connections: the client is then marked
 * logged out, so that the closing is not taken for a lost connection (ConnectionLostHandler)
 * and the client may start again.
 */
public class LoginHandler {

    private final ChatClient client;

    public LoginHandler(ChatClient client) {
        this.client = client;
    }

    /**
     * This only marks the client logged out; closing the connections is left to the caller.
     */
    public void logout() {
        client.markLoggedOut();
    }
}
