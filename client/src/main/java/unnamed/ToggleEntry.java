/*
 * A named on/off entry for a ToggleList. toggle flips the flag, and toString returns the name, so
 * a list that renders it with toString shows the name.
 */
package unnamed;

class ToggleEntry
{
    protected String name;
    protected boolean enabled;

    private final ToggleList owner;

    public ToggleEntry(ToggleList list, String label, boolean flag){
        owner = list;
        name = label;
        enabled = flag;
    }

    public final String getName(){
        return name;
    }

    public final void setEnabled(boolean flag){
        enabled = flag;
    }

    public final void toggle(){
        enabled = !enabled;
    }

    public final boolean isEnabled(){
        return enabled;
    }

    public final String toString(){
        return name;
    }
}
