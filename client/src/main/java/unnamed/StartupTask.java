package unnamed;

final class StartupTask implements Runnable {
    /**
     * Runnable that runs RoomManager.init; the constructor is private.
     */
    private StartupTask() {
    }

    /** The argument is not used. */
    StartupTask(Object unused) {
        this();
    }

    public final void run() {
        RoomManager.init();
    } //run()

    
} //StartupTask
