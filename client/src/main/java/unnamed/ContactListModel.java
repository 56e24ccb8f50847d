package unnamed;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JList;

/**
 * List model over a Vector of principals (users and groups), shown in the Vector's order. The
 * model keeps the caller's Vector, so refresh() shows changes made to it in place, and
 * setPrincipals swaps in another one. ContactCellRenderer draws each entry with a user or group
 * icon, and with the UID after the name when showUids is set here.
 */
class ContactListModel extends AbstractListModel {

    private JList list;
    private Vector principals;
    /**
     * Package-visible so that ContactCellRenderer can read it.
     */
    boolean showUids;

    ContactListModel(JList list, Vector principals, boolean showUids) {
        this(list, principals, showUids, true, false);
    }

    /** Every caller draws the icons (showIcons) and keeps its own order (sorted is false). */
    ContactListModel(JList list, Vector principals, boolean showUids, boolean showIcons, boolean sorted) {
        this.list = list;
        this.showUids = showUids;
        this.principals = principals;
    }

    /** Shows these principals instead; the selection, which pointed into the old ones, is cleared. */
    void setPrincipals(Vector principals) {
        // The old size is read before the swap, so the removal covers the rows the list showed.
        int old = this.principals.size();
        this.principals = principals;
        // Cleared before the events, since the old indices may not exist in the new contents.
        list.clearSelection();
        // Example: 3 old rows and 5 new ones fire removal of 0..2, then addition of 0..4.
        if (old > 0)
            fireIntervalRemoved(list, 0, old - 1);
        if (this.principals.size() > 0)
            fireIntervalAdded(list, 0, this.principals.size() - 1);
    }

    void refresh() {
        // Passing the same Vector makes every row reload and repaint.
        setPrincipals(principals);
    }

    public int getSize() {
        return principals.size();
    }

    public Object getElementAt(int index) {
        return principals.elementAt(index);
    }
}
