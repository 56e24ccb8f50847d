package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ContextMenuListener extends MouseAdapter {
	private final ChatPanel2 menu;
	
	ContextMenuListener(ChatPanel2 menu) {

		this.menu = menu;
	}
	
	public final void mouseClicked(MouseEvent e) {
	}
	
	public final void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)
        || e.isPopupTrigger()) {
                    ChatPanel2.showMenuAt(menu, e.getX(), e.getY());
                }
	}
}
