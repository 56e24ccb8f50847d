/*
 * Supplies the icon and tooltip the chat toolbar shows on the bean's toggle, with no label, and
 * turns each selection change into one setArchive call for the session's room; a failed call is
 * only logged, so the toggle keeps the state the user gave it.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.service.CollaborationException;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;

/**
 * The archive bean's toggle in a chat: selecting it asks the server to archive the chat's
 * room, clearing it to stop (ConnectionFactory.setArchive).
 */
class ArchiveEventListener implements MessengerEventListener, ItemListener {

    static SafeResourceBundle resources = new SafeResourceBundle(
                        "com.meltatra.im.client.swing.communicator.communicator");

    private final ChatSession session;

    ArchiveEventListener(ArchiveBeanFactory factory, MessengerContainer container) {
        // The container must be a ChatSession, else this cast throws; the factory argument is not
        // used.
        session = (ChatSession) container;
    }

    public String getLabel() {
        return null;
    }

    public String getImage() {
        return ArchiveBeanFactory.ICON_PATH;
    }

    public ImageIcon getIcon() {
        return IconLoader.loadIcon(ArchiveBeanFactory.ICON_PATH, this);
    }

    public String getToolTipText() {
        return resources.getString("iconArchive_toolTipText");
    }

    public void itemStateChanged(ItemEvent e) {
        try {
            // A DESELECTED change passes false and stops archiving.
            AppConfig.session.setArchive(session.getRoom(), e.getStateChange() == ItemEvent.SELECTED);
        } catch (CollaborationException ex) {
            AppConfig.log("setArchive: " + ex);
        }
    }
}
