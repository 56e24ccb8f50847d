package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Hands a change of the news settings' hide-tabs box to the panel
 * (TopicSettingsPanel.onHideTabsChanged).
 */
final class HideTabsListener implements ItemListener
{
    private final TopicSettingsPanel owner;

    HideTabsListener(TopicSettingsPanel owner)
    {
        this.owner = owner;
    }

    public final void itemStateChanged(ItemEvent e)
    {
        // Both selection and deselection events are passed on unchanged.
        owner.onHideTabsChanged(e);
    }
}
