package unnamed;

import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * The participants of a room by name (ContactStatusListModel), those writing marked as typing.
 * Changes show once refresh is called on the event thread.
 */
final class UserTree extends JScrollPane {

    private final JList list = new JList();
    private final ContactStatusListModel model = new ContactStatusListModel(list);

    UserTree() {
        list.setModel(model);
        setViewportView(list);
    }

    void addUser(String uid, String name) {
        model.addEntry(uid, name, ContactStatusListModel.TYPE_CHAT);
    }

    /**
     * Only uid identifies the entry to remove; name is not read.
     */
    void removeUser(String uid, String name) {
        model.removeEntry(uid, true);
    }

    int getUserCount() {
        return model.getSize();
    }

    /**
     * Returns this same component, so the status panel and the tree are one object.
     */
    UserTree getStatusPanel() {
        return this;
    }

    public void setActive(String uid, boolean active) {
        // Typing news about a uid not in the list is ignored rather than adding an entry.
        if (model.containsEntry(uid))
            model.setType(uid, active ? ContactStatusListModel.TYPE_CHAT_TYPING : ContactStatusListModel.TYPE_CHAT);
    }

    void refresh() {
        model.refresh();
    }
}
