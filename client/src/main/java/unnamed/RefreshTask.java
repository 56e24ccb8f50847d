package unnamed;

/**
 * Reads the server's topics again, from the task queue (MessageRouter.queueRefresh), so that
 * the topics the views list are the server's.
 */
class RefreshTask implements Runnable {

    /** The argument is not used. */
    RefreshTask(Object unused) {
    }

    public final void run() {
        // The task keeps no state, so queuing it again just repeats the full read.
        TopicManager.registerAllTopics();
    }
}
