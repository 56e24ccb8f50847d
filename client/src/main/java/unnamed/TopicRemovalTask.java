package unnamed;

import com.meltatra.im.net.Topic;

/**
 * Deletes a topic on the server from the task queue (TopicManager.removeTopic queues it once
 * the client has dropped the topic).
 */
class TopicRemovalTask implements Runnable {

    private final Topic topic;

    TopicRemovalTask(Topic topic) {
        this.topic = topic;
    }

    /**
     * Server side only. A failed delete is printed and never retried.
     */
    public final void run() {
        TopicManager.deleteTopic(topic);
    }
}
