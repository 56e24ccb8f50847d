package unnamed;

import java.util.EventObject;

/**
 * A change of a topic told to the topic listeners (MessageRouter.notifyListeners): type 1, the
 * topic is being removed; type 2, the message of the id arrived in it. The topic's UID is the
 * event's source.
 */
public class TopicEvent extends EventObject {

    private final int type;
    private final String messageId;

    /**
     * topicId becomes the event source, and EventObject throws IllegalArgumentException on a null
     * source, so it must be non-null.
     */
    public TopicEvent(String topicId, int type, String messageId) {
        super(topicId);
        this.type = type;
        this.messageId = messageId;
    }

    public final String getTopicId() {
        return (String) getSource();
    }

    public final int getType() {
        return type;
    }

    /** null for a removal. */
    public final String getMessageId() {
        return messageId;
    }
}
