package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Hands the compose panel's property changes to the panel.
 */
class PanelPropertyListener implements PropertyChangeListener
{
    private final ChatEditor owner;

    PanelPropertyListener(ChatEditor owner)
    {
        this.owner = owner;
    }

    public final void propertyChange(PropertyChangeEvent evt)
    {
        // Every event is passed on unchanged, with no filtering by property name.
        owner.onPropertyChange(evt);
    }
}
