/*
 * Two vectors hold the dialog's state: found, which the found list's ContactListModel shows and
 * search refills, and chosen, which the ListPanel shows and Add and Remove edit. The search field,
 * the buttons and the ButtonBar all report to actionPerformed. It dispatches first on the event
 * source, then on the action command for OK and Cancel. getPrincipals depends on accepted, so it
 * gives the OK result only when read after the dialog has closed.
 */
package unnamed;

import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Dialog to pick users, and server groups when groups is set: a search by name on the server
 * (the text anywhere in the name) fills the found list; Add puts the selected ones on the
 * chosen list, which starts with the principals given; Delete or Remove takes them off. OK
 * keeps the chosen list, Cancel the principals given. Every caller lets several be chosen
 * (multiple).
 */
public class UserPickerDialog extends JDialog implements ActionListener {

    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

    /**
     * Returned as it is by getPrincipals unless OK was pressed.
     */
    private iIMPrincipal[] given;
    /**
     * When false, search keeps only iIMUser results and drops every other principal.
     */
    private boolean groups;
    /**
     * Set only by accept, on OK; closing the dialog any other way leaves it false.
     */
    private boolean accepted = false;
    /**
     * Shared with foundModel, which displays it; search clears and refills it, then calls
     * foundModel.refresh.
     */
    private Vector found = new Vector();
    /**
     * Shared with chosenPanel, so Add's appends and the panel's deletions act on the same vector
     * that getPrincipals copies.
     */
    private Vector chosen;

    SearchField searchField = new SearchField();
    JButton searchButton = new JButton(bundle.getString("Search"));
    JList foundList = new JList();
    ContactListModel foundModel = new ContactListModel(foundList, found, true);
    JButton addButton = new JButton(bundle.getString("Add"));
    JButton removeButton = new JButton(bundle.getString("Remove"));
    ListPanel chosenPanel;
    ButtonBar buttonBar = new ButtonBar(this, ButtonBar.FLAG_OK | ButtonBar.FLAG_CANCEL);

    public UserPickerDialog(Frame owner, iIMPrincipal[] principals, boolean multiple, boolean groups) {
        super(owner, bundle.getString("Search_Users"));
        this.given = principals;
        this.groups = groups;
        // Must be built before chosenPanel, whose constructor takes this vector.
        chosen = AppConfig.toVector(principals);
        chosenPanel = new ListPanel(bundle.getString("Chosen"), chosen);

        foundList.setModel(foundModel);
        foundList.setCellRenderer(new ContactCellRenderer(foundModel));
        foundList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        JPanel lists = new JPanel(new GridBagLayout());
        lists.add(searchField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 2, 2), 0, 0));
        lists.add(searchButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 2, 2, 4), 0, 0));
        // The found list spans rows 1 to 3 beside Add and Remove in column 1, and the chosen panel
        // in row 4 spans both columns; both lists have vertical weight 1.0 and share the extra
        // height.
        lists.add(new JScrollPane(foundList), new GridBagConstraints(0, 1, 1, 3, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 4, 2, 2), 0, 0));
        lists.add(addButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 4), 0, 0));
        lists.add(removeButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 4), 0, 0));
        lists.add(chosenPanel, new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 4, 2, 4), 0, 0));
        getContentPane().add(lists, BorderLayout.CENTER);
        getContentPane().add(buttonBar, BorderLayout.SOUTH);

        searchField.addActionListener(this);
        searchButton.addActionListener(this);
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        setSize(360, 420);
        setLocationRelativeTo(owner);
    }

    /** The chosen principals after OK; those given after Cancel. */
    public iIMPrincipal[] getPrincipals() {
        if (!accepted)
            return given;
        // A fresh array on each call, so a caller can change it without touching chosen.
        iIMPrincipal[] result = new iIMPrincipal[chosen.size()];
        chosen.copyInto(result);
        return result;
    }

    /** What was picked: the same as getPrincipals. */
    public iIMPrincipal[] getSelection() {
        return getPrincipals();
    }

    /** Asks the server for the users (and groups) whose name holds the text. */
    final void search() {
        String text = searchField.getText().trim();
        // A blank search returns here, leaving the found list as it was and showing no message.
        if (text.length() == 0)
            return;
        found.removeAllElements();
        try {
            // The text is wrapped in asterisks, so "bob" is sent as "*bob*".
            UserSearchReply reply = AppConfig.session.searchForiIMUsers("", "*" + text + "*", false);
            iIMPrincipal[] results = reply.getPrincipals();
            // A null result array counts as no matches.
            for (int i = 0; results != null && i < results.length; i++)
                if (groups || results[i] instanceof iIMUser)
                    found.addElement(results[i]);
        } catch (CollaborationException e) {
            // A failure is only logged; found was already cleared, so the list empties and the No
            // Matches message follows.
            AppConfig.log("UserPickerDialog.search: " + e);
        }
        foundModel.refresh();
        if (found.isEmpty())
            JOptionPane.showMessageDialog(this, bundle.getString("No_Matches_Found"), getTitle(),
                                          JOptionPane.INFORMATION_MESSAGE);
    }

    /** OK was pressed: the chosen principals are kept. */
    void accept() {
        accepted = true;
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        String cmd = e.getActionCommand();
        if (source == searchField || source == searchButton) {
            search();
        } else if (source == addButton) {
            Object[] selected = foundList.getSelectedValues();
            // contains compares with equals, so selecting two principals of which one is already
            // chosen adds only the other.
            for (int i = 0; i < selected.length; i++)
                if (!chosen.contains(selected[i]))
                    chosen.addElement(selected[i]);
            chosenPanel.refresh();
        } else if (source == removeButton) {
            ListPanel.deleteSelected(chosenPanel);
        } else if (ButtonBar.OK_COMMAND.equals(cmd)) {
            // accept runs before dispose, so getPrincipals returns the chosen list once the window
            // is gone.
            accept();
            dispose();
        } else if (ButtonBar.CANCEL_COMMAND.equals(cmd)) {
            // Cancel leaves accepted false; Add and Remove edits stay in chosen, but getPrincipals
            // returns the given array.
            dispose();
        }
    }
}
