package unnamed;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JList;

/**
 * The compose panel's attachment list: the names held in the panel's vector.
 */
class AttachmentListModel extends AbstractListModel
{
    private final Vector names;

    /**
     * owner and list are not kept. The model reads the shared vector live, so refresh must be
     * called after the vector changes.
     */
    AttachmentListModel(RoomEditorPanel owner, JList list, Vector names)
    {
        this.names = names;
    }

    public final int getSize()
    {
        return names.size();
    }

    public final Object getElementAt(int index)
    {
        return names.elementAt(index);
    }

    /** Tells the list that the names have changed. */
    final void refresh()
    {
        // Covers the whole list; with no names, the range is 0 to 0.
        fireContentsChanged(this, 0, Math.max(0, names.size() - 1));
    }
}
