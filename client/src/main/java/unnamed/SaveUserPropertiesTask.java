/*
 * A Runnable that makes one call to UserPropertiesStore.save with the user, properties and merge
 * flag captured at construction, so the save can run later or on another thread.
 */
package unnamed;

import com.meltatra.im.net.iIMUser;

import java.util.Properties;

final class SaveUserPropertiesTask
    implements Runnable
{
    private iIMUser user;
    private Properties properties;
    private boolean merge;

    public SaveUserPropertiesTask(iIMUser iimuser, Properties props, boolean merge)
    {
        properties = props;
        user = iimuser;
        this.merge = merge;
    }

    public final void run()
    {
        UserPropertiesStore.save(user, properties, merge);
    }
}
