package unnamed;

/**
 * Event-thread task of BuddyListManager.updateUI: the contact list window, once there is one,
 * reads the rooms again and draws the tree again.
 */
final class BuddyListRefreshTask implements Runnable {

    private final BuddyListManager manager;

    /** The second argument is not used. */
    BuddyListRefreshTask(BuddyListManager manager, Object unused) {
        this.manager = manager;
    }

    public void run() {
        Communicator communicator = BuddyListManager.getCommunicator(manager);
        // Before the first showBuddyList there is no communicator, and the task does nothing.
        if (communicator != null)
            communicator.refresh();
    }
}
