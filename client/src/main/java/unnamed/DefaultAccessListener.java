package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Names the access settings' user list after the default chosen: with allow-all (index 0)
 * the listed users are the ones denied, with allow-none the ones allowed.
 */
final class DefaultAccessListener implements ItemListener
{
    private final AccessSettingsPanel owner;

    DefaultAccessListener(AccessSettingsPanel owner)
    {
        this.owner = owner;
    }

    public final void itemStateChanged(ItemEvent e)
    {
        // A selection change fires a deselect and a select event; acting only on SELECTED sets the
        // label once per change.
        if (e.getStateChange() != ItemEvent.SELECTED)
            return;
        // Any index other than 0 counts as allow-none.
        String key = owner.defaultCombo.getSelectedIndex() == 0 ? "lblSee_text_for_ALL" : "lblSee_text_for_NONE";
        owner.seeLabel.setText(AccessSettingsPanel.resources.getString(key));
    }
}
