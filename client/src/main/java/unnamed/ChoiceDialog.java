package unnamed;

import com.meltatra.im.net.iIMPrincipal;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Dialog to choose among the principals a search found: the message above the list says what
 * was found. OK gives the selected ones, Cancel none (null). With single, one can be selected.
 */
public class ChoiceDialog extends JDialog implements ActionListener {

    private JList list = new JList();
    /**
     * Stays null unless OK was pressed, so Cancel or closing the window can be told apart from an
     * empty choice.
     */
    private iIMPrincipal[] selection = null;

    public ChoiceDialog(Frame owner, Vector principals, boolean single, String message, String title) {
        super(owner, title);
        ContactListModel model = new ContactListModel(list, principals, true);
        list.setModel(model);
        list.setCellRenderer(new ContactCellRenderer(model));
        list.setSelectionMode(single ? ListSelectionModel.SINGLE_SELECTION
                                     : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JLabel label = new JLabel(message);
        label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        getContentPane().add(label, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(new ButtonBar(this, ButtonBar.FLAG_OK | ButtonBar.FLAG_CANCEL), BorderLayout.SOUTH);
        setSize(320, 300);
        setLocationRelativeTo(owner);
    }

    /** The principals chosen with OK; null after Cancel. */
    public iIMPrincipal[] getSelection() {
        return selection;
    }

    /**
     * Only the OK command sets the selection; every other command leaves it as it was.
     */
    public void actionPerformed(ActionEvent e) {
        if (ButtonBar.OK_COMMAND.equals(e.getActionCommand())) {
            // OK with nothing selected gives an empty array, not null.
            Object[] values = list.getSelectedValues();
            selection = new iIMPrincipal[values.length];
            // The values come as Object[] and are copied into a typed array; a value that is not
            // an iIMPrincipal throws ArrayStoreException.
            System.arraycopy(values, 0, selection, 0, values.length);
        }
        // Every command closes the dialog, whether it is OK or not.
        dispose();
    }
}
