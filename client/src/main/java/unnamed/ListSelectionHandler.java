/*
 * Keeps the owner's two selection buttons in step with its sessions list: each finished change
 * disables both, and a non-empty selection is passed to ChatPanel's update methods.
 */
package unnamed;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Handler for selection of sessionsList. 
 */
class ListSelectionHandler implements ListSelectionListener {
	private final ChatPanel owner;

	ListSelectionHandler(ChatPanel owner) {
		this.owner = owner;
	}

	public final void valueChanged(ListSelectionEvent e) {

		// Events during an ongoing drag are ignored.
		if (e.getValueIsAdjusting())
			return;

		owner.singleSelectionButton.setEnabled(false);
		owner.selectionButton.setEnabled(false);
		if (!owner.sessionsList.isSelectionEmpty()) {
			// execute only for singleSelection
			if (owner.sessionsList.getSelectedIndices().length == 1) {
				ChatPanel.updateSingleSelection(owner);

			}
			ChatPanel.updateSelection(owner);
		}
	}
}
