package unnamed;

import com.meltatra.im.net.Message;

/**
 * Hands the message and its type to ClientFiles.storeMessage when run.
 */
final class MessageTask implements Runnable {
    private Message message;
    private int type;

    /**
     * Forwards both fields unchanged; any storing is done by ClientFiles.
     */
    public final void run() {
        ClientFiles.storeMessage(this.message, this.type);
    }
}
