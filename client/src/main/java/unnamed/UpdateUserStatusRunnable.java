/*
 * Runs one presence update for a list of user ids, passing the watch flag through to
 * PresenceUpdater.updateStatus.
 */
package unnamed;

class UpdateUserStatusRunnable
implements Runnable
{
    // Fields
    private String[] userIds;
    private boolean watch;
    private final Communicator owner;

    // Constructors
    public UpdateUserStatusRunnable(Communicator owner, String[] userIds, boolean watch)
    {
        this.owner = owner;
        this.userIds = userIds;
        this.watch = watch;
    }

    // Methods
    public final void run()
    {
        ClientConfig.debug("DEBUG Communicator.UpdateUserStatusRunnable.run(): Thread starting");
        // A null or empty id array ends the run after a debug line, without calling the updater.
        if (userIds == null || userIds.length == 0)
        {
            ClientConfig.debug("DEBUG Communicator.UpdateUserStatusRunnable.run(): Thread aborting");
            return;
        }
        PresenceUpdater.updateStatus(userIds, watch);
        ClientConfig.debug("DEBUG Communicator.UpdateUserStatusRunnable.run(): Thread terminating");
    }
}
