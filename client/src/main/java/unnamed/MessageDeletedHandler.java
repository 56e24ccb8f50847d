package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;

/**
 * Runs on the event thread for a message deleted from the client's queue (ChatClient's
 * messageDeleted): the copy kept in the alerts topic, if any, goes too.
 */
class MessageDeletedHandler implements Runnable {

    private final MessageEvent event;

    /**
     * The client argument is not kept.
     */
    MessageDeletedHandler(ChatClient client, MessageEvent event) {
        this.event = event;
    }

    public final void run() {
        // The lookup uses the deleted message's id. If the alerts topic holds no copy, nothing
        // happens.
        Message m = TopicManager.getTopicMessage(TopicManager.alertsTopicId, event.getMsgId());
        if (m != null)
            TopicManager.removeTopicMessage(TopicManager.alertsTopicId, m);
    }
}
