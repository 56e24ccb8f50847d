package unnamed;

class UpdateUserStatusRunnable
implements Runnable
{
    // Fields
    private String[] userIds;
    private boolean online;
    private final StatusListener owner;

    // Constructors
    public UpdateUserStatusRunnable(StatusListener paramStatusListener, String[] paramArrayOfString, boolean paramBoolean)
    {
        owner = paramStatusListener;
        userIds = paramArrayOfString;
        online = paramBoolean;
    }

    // Methods
    public final void run()
    {
        ClientConfig.debug("DEBUG Communicator.UpdateUserStatusRunnable.run(): Thread starting");
        // A null or empty id list returns before any status update is made.
        if (userIds == null || userIds.length == 0)
        {
            ClientConfig.debug("DEBUG Communicator.UpdateUserStatusRunnable.run(): Thread aborting");
            return;
        }
        PresenceUpdater.updateStatus(userIds, online);
        ClientConfig.debug("DEBUG Communicator.UpdateUserStatusRunnable.run(): Thread terminating");
    }
}
