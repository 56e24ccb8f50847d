/*
 * Reacts to row selection in the moderated-room message table of a RoomModeratedBean. Each settled
 * selection clears the bean's message pane. With nothing selected it disables Approve and Reject.
 * Otherwise it enables them, records the selection range and inserts the lowest selected message
 * as one HTML paragraph. The range is kept in package-visible fields.
 */
package unnamed;

import com.meltatra.im.util.PlatformUtil;

import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

// package access
class MessageSelectionListener implements ListSelectionListener {
	/**
	 * Range of the latest non-empty selection; left unchanged when the selection becomes empty.
	 */
	int maxIndex;
	int minIndex;
	private final RoomModeratedBean bean;

	/**
	 * Shows the selected message of the moderated room in the message pane.
	 */
	MessageSelectionListener(final RoomModeratedBean newBean) {
		this.bean = newBean;
	}

	/** Updates the message pane when the selection has settled */
	public final void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting())
			return;

		// On Java 1.3 and 1.4 the pane gets a fresh document from its editor kit; later versions
		// just clear the text.
		if (PlatformUtil.isJDK1_3() || PlatformUtil.isJDK1_4()) {
			EditorKit ekit = bean.messagePane.getEditorKit();
			bean.messagePane.setDocument(ekit.createDefaultDocument());

		} else {
			bean.messagePane.setText("");
		}

		ListSelectionModel lsm = (ListSelectionModel) e.getSource();

		if (lsm.isSelectionEmpty()) {
			bean.approveButton.setEnabled(false);
			bean.rejectButton.setEnabled(false);
		} else {
			bean.approveButton.setEnabled(true);
			bean.rejectButton.setEnabled(true);
			minIndex = lsm.getMinSelectionIndex();
			maxIndex = lsm.getMaxSelectionIndex();
			HTMLDocument doc = ((HTMLDocument) bean.messagePane.getDocument());
			StringBuffer message = new StringBuffer();
			message.append("<" + HTML.Tag.P + ">");
			// Only the row at the lowest selected index is shown, using element 2 of that row's
			// Vector as the message text. With rows 3 to 5 selected, row 3's text appears.
			message.append((String) ((Vector) RoomModeratedBean.getMessages(bean).get(minIndex)).get(2));
			message.append("</" + HTML.Tag.P + ">");

			try {
				HTMLEditorKit kit = (HTMLEditorKit) bean.messagePane.getEditorKit();

				// The HTML is inserted at offset 0 of the just-cleared document, with pop and push
				// depths of 0.
				kit.insertHTML(doc, 0, message.toString(), 0, 0, null);
			} catch (Exception ex) {
				// On failure the error is logged and the pane stays empty, with the buttons
				// already enabled.
				System.out.println("RoomModeratedBean - Table list selection listener, could not display message: " + ex);
				ex.printStackTrace();
			}
		}
	}
}
