/*
 * Each state change of the owner's master sound box is read afresh, and its selected value is
 * copied to the sound panel and to five per-sound check boxes through SoundOptionsPanel's static
 * getters.
 */
package unnamed;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Enables the sound settings' boxes of the single sounds only while sounds are on.
 */
final class SoundToggleListener implements ChangeListener
{
    private final SoundOptionsPanel owner;

    SoundToggleListener(SoundOptionsPanel owner)
    {
        this.owner = owner;
    }

    public final void stateChanged(ChangeEvent e)
    {
        boolean on = SoundOptionsPanel.getSoundEnabledBox(owner).isSelected();
        SoundOptionsPanel.getSoundPanel(owner).setEnabled(on);
        JCheckBox[] boxes = { SoundOptionsPanel.getSendMessageBox(owner), SoundOptionsPanel.getReceiveMessageBox(owner),
            SoundOptionsPanel.getAlertBox(owner), SoundOptionsPanel.getStatusChangeBox(owner),
            SoundOptionsPanel.getNewsMessageBox(owner) };
        // setEnabled only greys a box out and leaves its selection alone, so each box's choice is
        // still there when sounds are turned on again.
        for (int i = 0; i < boxes.length; i++)
            boxes[i].setEnabled(on);
    }
}
