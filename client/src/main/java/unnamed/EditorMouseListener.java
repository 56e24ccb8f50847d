/*
 * Passes the pointer's position, relative to the clicked component, to MessagePanel.showPopupAt.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Opens the transcript's popup menu on a right click.
 */
class EditorMouseListener extends MouseAdapter
{
    private final MessagePanel owner;

    EditorMouseListener(MessagePanel owner)
    {
        this.owner = owner;
    }

    public final void mouseReleased(MouseEvent e)
    {
        // The right-button test covers platforms that flag the popup trigger only on press.
        if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger())
            MessagePanel.showPopupAt(owner, e.getX(), e.getY());
    }
}
