package unnamed;

import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

import java.util.Hashtable;

/**
* Class that provides the client access to information about a given group.
*/
public class ServerGroupManager extends AppConfig {

    /**
     * Keyed by the group UID without prefix. In this class it is only read and cleared, never
     * filled.
     */
    private static Hashtable groupCache = new Hashtable();

    public final static String GROUP_PREFIX = "g:"; //$NON-NLS-1$
    
    public final static void resetCache()
    {
        clearCache();
    }

    public final static void clearCache()
    {
        groupCache.clear();
    }

    public final static void noop() {}

    /**
     * Retrieves the groups from the server.
     *
     * @param serverName name of server
     * @return an array of the groups associated with the server
     */
    public final static iIMGroup[] getGroupsFromServer(String serverName) {
        iIMGroup[] groups = null;
        try {
            AppConfig.debug("ServerGroupManager.getGroupsFromServer(String): Server: >" + serverName + "<");
            groups = AppConfig.session.getGroups(serverName);
            // If the server returns null, this line throws before the return, so null is returned
            // only when a CollaborationException is caught.
            AppConfig.debug("ServerGroupManager.getGroupsFromServer(String): found: " + groups.length + " groups");
        } catch (CollaborationException ce) {
            System.out.println(ce);
        }
        return groups;
    }

    /**
     * name of current server
     *
     * @return a one-element array holding the server name
     */
    public final static String[] getServerName()
    {
        String[] servers = new String[1];
        servers[0] = AppConfig.session.getServerName();
        return servers;
    }

    /**
     * Retrieves the server list from the server to which the client is connected.
     * @return an array of servers to which the client can be connected
     */
    public final static String[] getServers() {
        String[] servers = null;
        try {
            servers = AppConfig.session.getServers();
        } catch (Exception e) {
            System.out.println(e);
        }
        return servers;
    }

    /**
     * Determines whether a user principal is member of a group.
     * @param user - iIMUser
     * @return boolean
     */
    public final static boolean isMemberOf(iIMUser user, iIMGroup group) {
        try {
            return AppConfig.session.isMemberOf(user, group);
        } catch (CollaborationException ce) {
            System.out.println(ce.getMessage());
        }
        return false;
    }

    /**
     * removes prefix and gets "uid"
     *
     * @param group
     * @return the group id without prefix
     */
    public final static String stripGroupPrefix(String group)
    {
        if (group.startsWith(GROUP_PREFIX))
        {
            group = group.substring(GROUP_PREFIX.length());
        }
        return group;
    }

    /**
     * get principals of selected group  return array of iIMUser
     *
     * @param group
     * @return array of iIMUser
     */
    public final static iIMUser[] getUsersOfGroup(iIMGroup group)
    {
        return getUsersOfGroup(group.getUID());
    }

    /**
     * fetches the users of a group from the server
     *
     * @param groupId
     * @return array of iIMUser, or null on failure
     */
    public final static iIMUser[] getUsersOfGroup(String groupId)
    {
        iIMUser[] principals = null;

        // The server call takes the bare group id, for example "g:team" becomes "team".
        groupId = stripGroupPrefix(groupId);

        try
        {
            principals = AppConfig.session.getiIMUsersInGroup(groupId);
            // Users are registered with PrincipalUtil on every successful fetch.
            PrincipalUtil.registerUsers(principals);
        }
        catch (Exception e)
        {
            System.out.println(e);
            // Any failure yields null, so callers must check for null before iterating.
            return null;
        }
        return principals;
    }

    /**
     * returns list of users from cache (no server call), using the part
     * after "@" as the server
     * @param groupId
     * @return array of iIMUser
     */
    public final static iIMUser[] getCachedUsers(String groupId)
    {
        // With no "@", indexOf gives -1 and the whole id is used as the server.
        String firstServer = groupId.substring(groupId.indexOf("@") + 1);
        return getCachedUsers(groupId, firstServer);
    }

    /**
     * returns list of users from cache (no server call), using the group's uid and server
     * @param group of type iIMGroup
     * @return array of iIMUser
     */
    public final static iIMUser[] getCachedUsers(iIMGroup group)
    {
        return getCachedUsers(group.getUID(), group.getServer());
    }

    /**
     * returns principals, if found in the cache, otherwise, return nulls
     *
     * @param uid - just the uid part
     * @param server
     * @return array of iIMUser
     */
    public final static iIMUser[] getCachedUsers(String uid, String server)
    {
        iIMUser[] principals = null;

        // Only the uid is used as the cache key; the server only appears in the debug output.
        uid = stripGroupPrefix(uid);

        AppConfig.debug("ServerGroupManager.getUsersInGroup(): uid: >" + uid + "< - server: >" + server + "<"); //$NON-NLS-1$

        principals = (iIMUser[])groupCache.get(uid);
        return principals;
    }

}
