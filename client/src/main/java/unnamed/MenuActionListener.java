/*
 * Handles the view-source, print and attach menu items of one ChatEditor, acting on that editor's
 * pane, frame or panel model.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MenuActionListener
implements ActionListener
{
    private final ChatEditor owner;

    MenuActionListener(ChatEditor editor)
    {
        owner = editor;
    }

    /**
     * An event from any other source fails all three tests and does nothing.
     */
    public final void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // ChatEditor exposes its menu items through static accessors, so the source is matched by
        // identity.
        if (source == ChatEditor.getViewSourceItem(owner))
            HtmlSourceUtil.showSource(HtmlSourceUtil.getHtml(owner.editor), ChatEditor.resourceBundle.getString("Source"));
        else if (source == ChatEditor.getPrintItem(owner))
            MessageActions.print(owner.frame, owner.frame.getTitle(), owner.editor);
        else if (source == ChatEditor.getAttachItem(owner))
            owner.panelModel.chooseAttachment();
    }
}
