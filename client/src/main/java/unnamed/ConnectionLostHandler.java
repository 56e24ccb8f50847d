package unnamed;

import com.meltatra.im.net.ConnectionEvent;

import javax.swing.JOptionPane;

/**
 * Runs on its own thread after ChatClient.connectionLost. A client that logged out closed
 * the connection itself: nothing is done. Otherwise the client is disabled (ChatClient.canStart
 * refuses) until it logs in again. When the server ended the session (SERVER_CLOSED, such as
 * a logon of the same user elsewhere, which a new logon would end in turn) the user is told
 * and the client logs out; after a network error the client waits ChatClient.retryDelay
 * milliseconds and logs in again (ChatClient.restartConnection).
 */
class ConnectionLostHandler implements Runnable {

    private final ChatClient client;

    private final ConnectionEvent event;

    ConnectionLostHandler(ChatClient client, ConnectionEvent event) {
        this.client = client;
        this.event = event;
    }

    public final void run() {
        if (ChatClient.isLoggedOut(client))
            return;
        // Set before either branch, so both a server close and a network error block canStart.
        ChatClient.disabled = true;
        if (event.getType() == ConnectionEvent.SERVER_CLOSED) {
            // The dialog text is the string form of the event source.
            JOptionPane.showMessageDialog(ChatClient.frameOf(client), String.valueOf(event.getSource()));
            client.disconnectAll();
            return;
        }
        try {
            // An interrupt only shortens the wait; the reconnect still follows, and the interrupt
            // status is not restored.
            Thread.sleep(ChatClient.retryDelay);
        } catch (InterruptedException e) {
        }
        client.restartConnection();
    }
}
