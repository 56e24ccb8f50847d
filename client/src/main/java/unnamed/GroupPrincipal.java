package unnamed;

import com.meltatra.im.net.iIMPrincipal;

class GroupPrincipal extends NamedPrincipalKey
{
    public GroupPrincipal(String name)
    {
        super(name);
        // Stores the name without the "g:" prefix, so getPrincipal can add it back exactly once.
        if (name.startsWith(ServerGroupManager.GROUP_PREFIX))
        {
            this.name = name.substring(ServerGroupManager.GROUP_PREFIX.length());
        }
        else
            this.name = name;
    }

    /**
     * looks up the group principal by its name with the group prefix added back
     */
    public final iIMPrincipal getPrincipal()
    {
        // The prefix is added back because the principal is looked up under its prefixed name.
        return PrincipalUtil.findPrincipal(ServerGroupManager.GROUP_PREFIX + name);
    }
}
