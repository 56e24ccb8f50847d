package unnamed;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A titled list of principals the user edits: the Delete key (DeleteKeyAdapter) takes the
 * selected ones out of the Vector it shows.
 */
class ListPanel extends JPanel {

    private JList list = new JList();
    private Vector principals;
    private ContactListModel model;

    /**
     * The panel shares the caller's Vector rather than copying it. Deletions here change it, and
     * additions made elsewhere show only after refresh.
     */
    ListPanel(String title, Vector principals) {
        this.principals = principals;
        model = new ContactListModel(list, principals, true);
        list.setModel(model);
        list.setCellRenderer(new ContactCellRenderer(model));
        list.addKeyListener(new DeleteKeyAdapter(this));
        JLabel label = new JLabel(title);
        label.setLabelFor(list);
        setLayout(new BorderLayout(0, 2));
        add(label, BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    /** Shows what was added to the Vector. */
    void refresh() {
        model.refresh();
    }

    static JList listOf(ListPanel panel) {
        return panel.list;
    }

    /**
     * The selection is read before anything is removed, and removeElement drops the first equal
     * element. An empty selection only refreshes.
     */
    static void deleteSelected(ListPanel panel) {
        Object[] selected = panel.list.getSelectedValues();
        for (int i = 0; i < selected.length; i++)
            panel.principals.removeElement(selected[i]);
        panel.model.refresh();
    }
}
