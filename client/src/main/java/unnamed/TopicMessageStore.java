package unnamed;

import java.util.Vector;

/**
 * The messages of one topic the client holds (TopicManager), with their ids at the same
 * indexes.
 */
public class TopicMessageStore {

    /**
     * Every add or remove must change both vectors, or a lookup by index returns another message.
     */
    public Vector messages = new Vector();
    public Vector messageIds = new Vector();
}
