/*
 * An EventObject that also carries an integer type code, set in the constructor and read back
 * through getType.
 */
package unnamed;

import java.util.EventObject;

public class TypedEvent extends EventObject
{

    public final static int FOCUS_GAINED = 1;
    public final static int FOCUS_LOST = 2;

    private int type = -1;

    public TypedEvent(Object source, int type)
    {
        super(source);
        this.type = type;
    }

    public final int getType()
    {
        return type;
    }
}
