package unnamed;

import com.meltatra.im.net.iIMUser;

import java.util.Properties;

/**
 * Runnable wrapper that saves the user properties with UserPropertiesStore when run, so the save
 * can be handed to another thread.
 */
final class SaveUserPropertiesTask
    implements Runnable
{
    private iIMUser user;
    private Properties properties;
    private boolean flags;

    public SaveUserPropertiesTask(iIMUser iimuser, Properties props, boolean flag)
    {
        properties = props;
        user = iimuser;
        flags = flag;
    }

    public final void run()
    {
        UserPropertiesStore.save(user, properties, flags);
    }
}
