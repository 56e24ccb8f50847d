package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ContextMenuListener extends MouseAdapter {
	private final ChatEditor menu;
	
	ContextMenuListener(ChatEditor menu) {

		this.menu = menu;
	}
	
	public final void mouseClicked(MouseEvent e) {
	}
	
	public final void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)
        || e.isPopupTrigger()) {
                    ChatEditor.showMenuAt(menu, e.getX(), e.getY());
                }
	}
}
