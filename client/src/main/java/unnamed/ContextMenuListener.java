/*
 * Opens the ChatEditor's context menu at the release point, in the source component's coordinates,
 * when the right button is released or the platform reports a popup trigger.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ContextMenuListener extends MouseAdapter {
	private final ChatEditor owner;
	
	ContextMenuListener(ChatEditor owner) {

		this.owner = owner;
	}
	
	public final void mouseClicked(MouseEvent e) {
	}
	
	public final void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)
        || e.isPopupTrigger()) {
                    ChatEditor.showMenuAt(owner, e.getX(), e.getY());
                }
	}
}
