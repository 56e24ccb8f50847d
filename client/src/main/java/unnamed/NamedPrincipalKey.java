/*
 * Base for keys identified by a name string that can also supply a principal.
 */
package unnamed;

import com.meltatra.im.net.iIMPrincipal;

abstract class NamedPrincipalKey
{
    // Fields
    protected String name;

    // Constructors
    public NamedPrincipalKey(String name)
    {
        this.name = name;
    }

    // Methods
    public final String getName()
    {
        return name;
    }

    public final boolean equals(Object other)
    {
        // Equal only to a PrincipalKey of exactly the same class with an equal name; a null name
        // here would throw.
        return (other instanceof PrincipalKey && other.getClass() == getClass() && name.equals(((NamedPrincipalKey)other).getName()));
    }

    public abstract iIMPrincipal getPrincipal();
}
