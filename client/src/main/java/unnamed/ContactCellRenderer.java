package unnamed;

import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Draws the principals of a ContactListModel: the display name, the UID after it when the
 * model shows UIDs, and a user or group icon when it shows icons.
 */
class ContactCellRenderer extends DefaultListCellRenderer {

    /**
     * Read on every paint, so a change to showUids shows at the next repaint.
     */
    private ContactListModel model;
    private ImageIcon userIcon;
    private ImageIcon groupIcon;

    ContactCellRenderer(ContactListModel model) {
        this.model = model;
        userIcon = IconLoader.loadIcon(IconPaths.userIcon, this);
        groupIcon = IconLoader.loadIcon(IconPaths.groups13Icon, this);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        // The list must hold only iIMPrincipal values, or this cast throws.
        iIMPrincipal p = (iIMPrincipal) value;
        String text = p.getDisplayName();
        // Example: display name "Name" and UID "uid" give "Name (uid)".
        if (model.showUids)
            text = text + " (" + p.getUID() + ")";
        super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        // The icon is set after super, because super resets the icon for values that are not
        // icons.
        setIcon(p instanceof iIMGroup ? groupIcon : userIcon);
        return this;
    }
}
