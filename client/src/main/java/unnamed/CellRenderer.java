package unnamed;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows an entry of the compose panel's attachment list as the file's name with the attach icon.
 */
class CellRenderer extends DefaultListCellRenderer
{
    private final RoomEditorPanel owner;

    CellRenderer(RoomEditorPanel owner, AttachmentListModel model)
    {
        this.owner = owner;
    }

    public final Component getListCellRendererComponent(JList list, Object value, int index,
                                                        boolean selected, boolean focused)
    {
        // The superclass sets the text, colours and selection look from the value. This renderer
        // returns itself, so one label paints every cell.
        super.getListCellRendererComponent(list, value, index, selected, focused);
        // Every entry gets the same attach icon, whatever its index or selection state.
        setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/attach.gif", owner));
        return this;
    }
}
