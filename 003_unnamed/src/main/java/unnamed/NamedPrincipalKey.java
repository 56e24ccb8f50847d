package unnamed;

import com.meltatra.im.net.iIMPrincipal;

abstract class NamedPrincipalKey
{
    // Fields
    protected String name;

    // Constructors
    public NamedPrincipalKey(String paramString)
    {
        name = null;
        name = paramString;
    }

    // Methods
    public final String getName()
    {
        return name;
    }

    public final boolean equals(Object paramObject)
    {
        // Two keys are equal only if they have the same runtime class and the same name, and the
        // argument must also be a PrincipalKey. Throws if name is null. hashCode is not
        // overridden.
        return (paramObject instanceof PrincipalKey && paramObject.getClass() == getClass() && name.equals(((NamedPrincipalKey)paramObject).getName()));
    }

    public abstract iIMPrincipal getPrincipal();
}
