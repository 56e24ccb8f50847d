package unnamed;

import com.meltatra.im.net.Message;

/**
 * Keeps the pictures a message carries under the location its HTML finds them at, from the task
 * queue (MessageContent.postMessage).
 */
class MessageImageTask implements Runnable {

    private final Message message;
    private final String location;

    MessageImageTask(Message message, String location) {
        this.message = message;
        this.location = location;
    }

    /**
     * Message and location are fixed at construction. Saving happens only when the task queue runs
     * this.
     */
    public final void run() {
        MessageContent.saveImages(message, location);
    }
}
