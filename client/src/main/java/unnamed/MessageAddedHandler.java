package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.Topic;

/**
 * Runs on the event thread for a message that arrived on the client's queue (ChatClient's
 * messageAdded): a reload request (net/reload) goes to ChatClient.reloadMessage, a message of a
 * topic's connection to the news router, any other message to the queue handler
 * (ChatClient.enqueueMessage).
 */
class MessageAddedHandler implements Runnable {

    private final MessageEvent event;

    /**
     * The client argument is not kept; only the event is stored.
     */
    MessageAddedHandler(ChatClient client, MessageEvent event) {
        this.event = event;
    }

    public final void run() {
        Message m = event.getMsg();
        // The constant is compared against the content type, so a null content type falls through
        // to the topic and queue branches.
        if (ConnectionFactory.ID_MSGTYPE_RELOAD.equals(m.getContentType()))
            ChatClient.reloadMessage(m);
        else if (event.getConnection().getDestination() instanceof Topic)
            iIM.getRouter().onMessageReceived(event);
        else
            ChatClient.enqueueMessage(m);
    }
}
