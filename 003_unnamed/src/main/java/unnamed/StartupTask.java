package unnamed;

final class StartupTask implements Runnable {
    /**
     * Runnable that runs RoomManager.init; the constructor is private.
     */
    private StartupTask() {
    }

    public final void run() {
        RoomManager.init();
    } //run()

    
} //StartupTask
