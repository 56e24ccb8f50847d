/*
 * Lets the user build a list of recipient principals from three sources: selected entries of the
 * candidate contact list, a quick server search typed into the search field, and a separate user
 * picker dialog. The recipients Vector is the working list, and recipientIds mirrors its UIDs. The
 * add and search paths check against those UIDs to avoid duplicates, so each change to recipients
 * is followed by refreshing recipientModel and bringing the UIDs back in step. Ok closes with the
 * list as edited, while cancel puts back the snapshot taken in initComponents. Callers can then
 * read getExpandedRecipients, which replaces groups by their member users.
 */
package unnamed;

import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class InviteUsersDialog extends BaseDialog implements ActionListener {
    /**
     * Static, so every dialog instance shares one bundle, and all visible text and mnemonics are
     * looked up by key in it.
     */
    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
    private Frame frame;
    /**
     * Entries shown in the contact list; getSelectedContacts uses the list's selected indices
     * directly as indexes into this Vector, so its order must match the candidate model's.
     */
    private Vector candidates;
    private Vector recipients;
    /**
     * Replaced in initComponents by a clone of recipients taken before any edit; cancel restores
     * it.
     */
    private Vector originalRecipients = new Vector(20);
    /**
     * UIDs of the current recipients, used by the add button to skip principals already on the
     * list.
     */
    private Vector recipientIds = new Vector(20);
    private String[] strings = null;
    /**
     * Static, so it is shared by all instances; it keeps a second search from starting while one
     * runs and is cleared in performSearch's finally block.
     */
    private static boolean searching = false;
    /**
     * Set when the server reports LIMIT_EXCEEDED for the last search, which picks the wording of
     * the choice dialog.
     */
    private boolean hasMoreResults = false;
    private ContactListModel candidateModel;
    private ContactListModel recipientModel;
    private ContactCellRenderer candidateRenderer;
    private ContactCellRenderer recipientRenderer;

    /**
     * When true, adding a selected group adds the group's member users instead of the group
     * itself.
     */
    private boolean expandGroups = false;

    JComboBox searchTypeCombo = new JComboBox();
    JLabel searchLabel = new JLabel();
    SearchField searchField = new SearchField();
    JButton searchButton = new JButton();
    JPanel searchPanel = new JPanel();
    JPanel contactPanel = new JPanel();
    JPanel contactInnerPanel = new JPanel();
    JLabel contactLabel = new JLabel();
    JScrollPane contactScroll = new JScrollPane();
    JList contactList = new JList();
    JPanel recipientPanel = new JPanel();
    JButton addRecipientButton = new JButton();
    JButton removeRecipientButton = new JButton();
    JButton searchUsersButton = new JButton();
    JLabel recipientLabel = new JLabel();
    JScrollPane recipientScroll = new JScrollPane();
    JList recipientList = new JList();
    ButtonBar buttonBar;

    /**
     * Null vectors are replaced by empty ones so later code can call size and addElement without
     * checks; initComponents must run after both fields are set because it reads them.
     */
    public InviteUsersDialog(Frame frame, Vector recipients, Vector candidates, boolean expandGroups) {
        super(frame);
        this.frame = frame;
        this.expandGroups = expandGroups;
        if (recipients != null)
            this.recipients = recipients;
        else
            this.recipients = new Vector(2);
        if (candidates != null)
            this.candidates = candidates;
        else
            this.candidates = new Vector(2);
        initComponents();
    }

    private final void initComponents() {

        buttonBar = new ButtonBar(this);

        String title = bundle.getString("InviteUsers_title");
        setTitle(title);
        getAccessibleContext().setAccessibleDescription(title);

        getContentPane().setLayout(new GridBagLayout());

        // The dialog gets a fixed initial size and stays hidden until a caller shows it.
        setSize(489, 454);
        setVisible(false);
        searchPanel.setLayout(new GridBagLayout());
        // Top-level grid: the search panel fills row 0 across five columns, contacts take columns
        // 0 to 1 and recipients columns 2 to 4 in rows 1 to 2, and the button bar sits in row 5.
        getContentPane().add(searchPanel, new GridBagConstraints(0, 0, 5, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(4, 0, 0, 5), 100, 0));

        searchLabel.setText(bundle.getString("InviteUsers_lblSearch"));
        searchLabel.setLabelFor(searchTypeCombo);
        searchPanel
                .add(searchLabel, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 2), 0, 0));

        searchPanel.add(searchTypeCombo, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 2), 0, 0));

        searchPanel.add(searchField, new GridBagConstraints(1, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

        // The search button uses the add text because a search adds its hits to the recipients in
        // one step.
        searchButton.setText(bundle.getString("InviteUsers_btnAdd"));
        searchButton.setMnemonic(bundle.getString("InviteUsers_btnAdd_M").charAt(0));
        searchPanel.add(searchButton, new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));

        contactPanel.setLayout(new GridBagLayout());
        getContentPane().add(contactPanel, new GridBagConstraints(0, 1, 2, 2, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 2, 2, 1), 0, 0));

        contactInnerPanel.setLayout(new GridBagLayout());
        contactPanel.add(contactInnerPanel, new GridBagConstraints(0, 0, 2, 2, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        contactLabel.setText(bundle.getString("InviteUsers_lblContact"));
        contactLabel.setLabelFor(contactList);
        // A gridx of -1 is GridBagConstraints.RELATIVE, which places the component after the
        // previous one in its row; here each one is first in its row.
        contactInnerPanel
                .add(contactLabel, new GridBagConstraints(-1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH, new Insets(2, 0, 1, 0), 0, 0));

        contactScroll.setOpaque(true);
        contactInnerPanel.add(contactScroll, new GridBagConstraints(-1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 150, 0));
        contactScroll.getViewport().add(contactList);
        contactList.setBounds(0, 0, 141, 257);
        recipientPanel.setLayout(new GridBagLayout());
        getContentPane().add(recipientPanel, new GridBagConstraints(2, 1, 3, 2, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 0, 2, 2), 0, 0));

        addRecipientButton.setText(bundle.getString("US_add"));
        addRecipientButton.setMnemonic(bundle.getString("US_add_M").charAt(0));
        // The 50-pixel top inset pushes the add button down beside the recipient list rather than
        // level with its label.
        recipientPanel.add(addRecipientButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(50, 0, 0, 2), 35, 0));

        removeRecipientButton.setText(bundle.getString("US_remove"));
        removeRecipientButton.setMnemonic(bundle.getString("US_remove_M").charAt(0));
        recipientPanel.add(removeRecipientButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 2), 35, 0));

        searchUsersButton.setText(bundle.getString("InviteUsers_btnSearch"));
        searchUsersButton.setMnemonic(bundle.getString("InviteUsers_btnSearch_M").charAt(0));
        recipientPanel.add(searchUsersButton, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 2), 35, 0));

        recipientLabel.setText(bundle.getString("InviteUsers_RecipientList"));
        recipientLabel.setLabelFor(recipientList);
        recipientPanel.add(recipientLabel, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));

        recipientScroll.setOpaque(true);
        recipientPanel.add(recipientScroll, new GridBagConstraints(1, 1, 2, 4, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 0, 0, 2), 150, 0));
        recipientScroll.setViewportView(recipientList);
        recipientList.setBounds(0, 0, 155, 258);

        getContentPane().add(buttonBar, new GridBagConstraints(0, 5, 5, 1, 1.0, 0.0, GridBagConstraints.SOUTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        buttonBar.setDefaultButtonType(4);

        // The search field fires an action on Enter, and actionPerformed routes it the same way as
        // the search button.
        addRecipientButton.addActionListener(this);
        removeRecipientButton.addActionListener(this);
        searchUsersButton.addActionListener(this);
        searchButton.addActionListener(this);
        searchField.addActionListener(this);
        searchButton.setRequestFocusEnabled(false);

        addRecipientButton.setMargin(new Insets(0, 0, 0, 0));
        removeRecipientButton.setMargin(new Insets(0, 0, 0, 0));
        searchUsersButton.setMargin(new Insets(0, 0, 0, 0));
        searchButton.setMargin(new Insets(0, 0, 0, 0));
        // Item order matters: index 0 is a name search and index 1 an id search, as checked by
        // isIdSearch.
        searchTypeCombo.addItem(bundle.getString("InviteUsers_cmbName"));
        searchTypeCombo.addItem(bundle.getString("InviteUsers_cmbId"));
        searchTypeCombo.setSelectedIndex(0);

        // Each list gets a model built over its Vector and a renderer that reads from that same
        // model.
        candidateModel = new ContactListModel(contactList, candidates, false, true, false);
        recipientModel = new ContactListModel(recipientList, recipients, true);
        candidateRenderer = new ContactCellRenderer(candidateModel);
        contactList.setCellRenderer(candidateRenderer);
        contactList.setModel(candidateModel);
        recipientRenderer = new ContactCellRenderer(recipientModel);
        recipientList.setCellRenderer(recipientRenderer);
        recipientList.setModel(recipientModel);

        // Seeds recipientIds from the initial recipients so adding a contact who is already listed
        // does nothing.
        recipientIds = AppConfig.toVector(PrincipalUtil.toUidArray(recipients));
        recipientModel.setPrincipals(recipients);
        candidateModel.setPrincipals(candidates);
        // The clone is taken after setup and before any user action, so cancel returns to exactly
        // the list the dialog opened with.
        originalRecipients = ((Vector) recipients.clone());
    }

    public final boolean isIdSearch() {
        return searchTypeCombo.getSelectedIndex() == 1; // userid
    }

    /**
     * Checks run in order: empty text is refused for both search kinds; name searches also need a
     * minimum byte length; then the busy flag is checked and the search starts.
     */
    public final void searchUsers() {
        if (searchField.getText().equals(""))

        {
            JOptionPane.showMessageDialog(this, bundle.getString("Enter_a_String_to_search_for"), bundle
                    .getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // name searches need a minimum number of bytes

        if (!isIdSearch()) {
            // Default of 3, kept when the bundle has no value or the value does not parse as an
            // integer.
            int min = 3;

            String minString = bundle.getString("Minimum_search_length");
            if (minString != null) {
                try {
                    min = new Integer(minString).intValue();
                } catch (Exception e) {
                    System.out.println("search:" + e);

                }
            }

            int len;
            try {
                // Length is measured in UTF-8 bytes, not characters, so "ab" (2 bytes) fails the
                // default of 3 while two CJK characters (6 bytes) pass; if encoding throws, the
                // character count is used instead.
                len = searchField.getText().getBytes("UTF-8").length;
            } catch (Exception e) {
                len = searchField.getText().length();
                System.out.println("search 2:" + e);
            }

            if (len < min) {
                JOptionPane.showMessageDialog(this, StringUtility.substitute(bundle.getString("Enter_at_least_num"),
                        "__MACRO__", Integer.toString(min)), bundle.getString("Search_Message_Title"),
                        JOptionPane.INFORMATION_MESSAGE);
                return;

            }
        }

        // Disabled for the duration of the search; performSearch's finally block enables it again.
        searchButton.setEnabled(false);
        if (searching == true) {
            return;
        }

        searching = true;

        String mailQuery = searchField.getText();
        if (!isIdSearch()) {
            // Name searches are wrapped in wildcards, so "ann" becomes "*ann*"; id searches send
            // the text unchanged.
            mailQuery = "*" + mailQuery + "*";
        }
        // The IM query is always empty here, and the id-search flag is passed as the third
        // argument.
        performSearch("", mailQuery, isIdSearch());

    }

    /**
     * Runs the server search and adds the results to the recipients. One match is added directly;
     * several matches open a modal ChoiceDialog. LIMIT_EXCEEDED means more results exist;
     * BAD_SEARCHARGUMENT, SEARCH_DISABLED and ERROR with no results show a specific message.
     */
    private final void performSearch(String imQuery, String mailQuery, boolean useMailAddress) {
        try {
            // Reset on every call so a LIMIT_EXCEEDED from an earlier search does not change this
            // search's wording.
            hasMoreResults = false;
            UserSearchReply reply = AppConfig.session.searchForiIMUsers(imQuery, mailQuery,
                    useMailAddress);

            // LIMIT_EXCEEDED still returns results; it only changes the message shown to the user.
            if (reply.getSearchStatus() == UserSearchReply.LIMIT_EXCEEDED) {
                hasMoreResults = true;
            }

            iIMPrincipal[] results = reply.getPrincipals();

            // A null result with any other status falls through to the "No matches" message below.
            if (results == null) {
                switch (reply.getSearchStatus()) {
                case UserSearchReply.BAD_SEARCHARGUMENT:
                    JOptionPane.showMessageDialog(this, bundle.getString("Incorrect_Search_argument_used"), bundle
                            .getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);

                    return;
                case UserSearchReply.SEARCH_DISABLED:
                    JOptionPane.showMessageDialog(this, bundle.getString("Search_is_not_currently_available"), bundle
                            .getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);

                    return;
                case UserSearchReply.ERROR:
                    JOptionPane.showMessageDialog(this, bundle.getString("An_unknown_error_was_encountered"), bundle
                            .getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);

                    return;

                } // end switch

            }

            searching = false;
            searchButton.setEnabled(true);
            if ((results == null) || (results.length == 0)) {

                JOptionPane.showMessageDialog(this, bundle.getString("No_Matches_Found"), bundle
                        .getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);

            } else {
                if (results != null) {
                    Vector c = new Vector(20);
                    // add all recipients
                    Vector uIDs = AppConfig.toVector(PrincipalUtil.toUidArray(recipients));
                    String message;
                    String title;
                    if (results.length == 1) {
                        AppConfig.debug("UID=" + results[0].getUID());
                        // a person was returned

                        if (!uIDs.contains(results[0].getUID())) {

                            uIDs.addElement(results[0].getUID());
                            recipients.addElement(results[0]);
                        }
                    } else if (results.length > 1) {
                        // more than one person was returned
                        if (hasMoreResults) {
                            message = StringUtility.substitute(bundle.getString("InviteUsers_lblTxt1"), "__MACRO__",
                                    Integer.toString(results.length));
                            title = bundle.getString("InviteUsers_lblTxt2");
                        } else {
                            message = StringUtility.substitute(bundle.getString("Matches_found"), "__MACRO__", Integer
                                    .toString(results.length));
                            title = bundle.getString("InviteUsers_lblTxt3");
                        }
                        // The dialog is modal, so setVisible blocks until it closes; only then is
                        // the selection read, and a null selection adds nothing.
                        ChoiceDialog dialog = new ChoiceDialog(frame, AppConfig.toVector(results), false, message,
                                title);
                        dialog.setModal(true);
                        dialog.setVisible(true);

                        iIMPrincipal[] selected = dialog.getSelection();
                        if (selected != null) {
                            for (int i = 0; i < selected.length; i++) {
                                if (!uIDs.contains(selected[i].getUID())) {

                                    uIDs.addElement(selected[0].getUID());
                                    recipients.addElement(selected[i]);
                                }
                            }
                        }

                    }

                    // After any additions, the model shows the sorted list, and recipientIds is
                    // rebuilt so the add button's duplicate check includes search hits.
                    recipientModel.setPrincipals(StringUtility.sort(recipients));
                    recipientIds = AppConfig.toVector(PrincipalUtil.toUidArray(recipients));
                }
            }
        } catch (CollaborationException e) {
            // Server errors are only printed; the finally block still restores the flag and the
            // button.
            System.out.println("_srch:" + e);
        } finally {
            // This also runs after the early returns in the status switch, so those paths never
            // leave the dialog stuck in the searching state.
            searching = false;
            searchButton.setEnabled(true);
        }
    }

    /**
     * Users are copied as they are. Each group is replaced by its members, fetched from the
     * server, skipping members whose UID is already a direct recipient. For example, recipients
     * alice and a group of alice and bob give alice and bob. A group whose lookup returns null
     * adds nothing, and a member of two groups can appear twice.
     */
    public final iIMPrincipal[] getExpandedRecipients() {

        int n = recipients.size();

        Vector expandedRecipients = new Vector(n);
        Vector uIDs = new Vector(20);
        Vector l = AppConfig.toVector(PrincipalUtil.toUidArray(recipients));

        for (int i = 0; i < n; i++) {
            iIMPrincipal p = (iIMPrincipal) (recipients.elementAt(i));
            if (p instanceof iIMUser) {
                expandedRecipients.addElement(p);
            } else {

                // it is a group

                iIMUser[] g = ServerGroupManager.getUsersOfGroup(p.getUID()); // people in group - array of iIMUser

                if (g != null) {
                    for (int j = 0; j < g.length; j++)
                        if (!l.contains((g[j]).getUID())) {
                            expandedRecipients.addElement(g[j]);
                        }
                }

            }

        }

        iIMPrincipal[] all = new iIMPrincipal[expandedRecipients.size()];
        expandedRecipients.copyInto(all);

        AppConfig.debug(expandedRecipients);

        return (all);

    }

    /**
     * Opens the user picker seeded with the current recipients, then waits for it to close because
     * it is modal.
     */
    private final void showSearchDialog() {
        iIMPrincipal[] recips = new iIMPrincipal[recipients.size()];
        recipients.copyInto(recips);

        UserPickerDialog dlg = new UserPickerDialog(frame, recips, true, true);
        dlg.setTitle(bundle.getString("InviteUsers_titleSearch"));
        dlg.setModal(true);
        dlg.setVisible(true);
        // The picker's result replaces the whole list, so removals made there also take effect;
        // the model and recipientIds are rebuilt from it.
        recipients = AppConfig.toVector(dlg.getPrincipals());
        recipientModel.setPrincipals(StringUtility.sort(recipients));
        recipientIds = AppConfig.toVector(PrincipalUtil.toUidArray(recipients));
    }

    /**
     * Returns null when nothing is selected, which makes the add button do nothing. With
     * expandGroups set, each selected group becomes its members, and a failed member lookup
     * contributes nothing. No duplicates are removed here; the add loop skips known UIDs.
     */
    private final iIMPrincipal[] getSelectedContacts() {
        iIMPrincipal[] array = null;
        int[] sels = contactList.getSelectedIndices();
        Vector vecSelectedPrincipals = new Vector();
        if (sels.length > 0) {
            for (int i = 0; i < sels.length; i++) {
                iIMPrincipal principal = (iIMPrincipal) candidates.elementAt(sels[i]);
                if (!expandGroups) {
                    vecSelectedPrincipals.addElement(principal);
                } else {
                    if (principal instanceof iIMUser) {
                        vecSelectedPrincipals.addElement(principal);
                    } else {
                        // it is a group
                        iIMUser[] g = ServerGroupManager.getUsersOfGroup(principal.getUID()); // people in group
                        if (g != null) {
                            for (int k = 0; k < g.length; k++) {
                                vecSelectedPrincipals.addElement(g[k]);
                            }
                        }
                    }
                }
            }
            array = new iIMPrincipal[vecSelectedPrincipals.size()];
            vecSelectedPrincipals.copyInto(array);

        }
        return array;
    }

    public final void removeActionListeners() {
        addRecipientButton.removeActionListener(this);
        removeRecipientButton.removeActionListener(this);
        searchUsersButton.removeActionListener(this);
        searchButton.removeActionListener(this);
    }

    /**
     * Hides the dialog, detaches it from its buttons, then releases its window resources.
     */
    public final void closeDialog() {
        setVisible(false);
        removeActionListeners();
        dispose();
    }

    /**
     * Shows a wait cursor for the whole handler; the branches that return early reset it
     * themselves, and every other path resets it at the end.
     */
    public final void actionPerformed(ActionEvent aevent) {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        Object object = aevent.getSource();
        String cmd = aevent.getActionCommand();
        // Ok closes with the recipients as edited.
        if (cmd == "ok") {
            closeDialog();
        } else if ((object == searchButton) || (object == searchField)) {
            searchUsers();
        } else if (cmd == "cancel") {
            // Cancel swaps the field back to the snapshot, so readers after closing see the list
            // the dialog opened with.
            recipients = originalRecipients;
            closeDialog();
        } else if (cmd == "help") {
            // Opens the help topic for recipient selection.
            HelpLauncher.showHelp("recipients"); // $NON-NLS-1$
        } else if (object == addRecipientButton) {
            iIMPrincipal[] array = getSelectedContacts();
            if (array == null) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                return;
            }
            for (int i = 0; i < array.length; i++) {
                // Principals whose UID is already listed are skipped, so pressing add twice with
                // the same selection changes nothing.
                if (!recipientIds.contains(array[i].getUID())) {
                    recipients.addElement(array[i]);
                    recipientIds.addElement(array[i].getUID());
                }
            }
            recipientModel.setPrincipals(recipients);
        } else if (object == searchUsersButton) {
            showSearchDialog();
        } else if (object == removeRecipientButton) {
            int[] selectedIndices = recipientList.getSelectedIndices();
            // With no selection there is nothing to remove, so the cursor is restored and the
            // handler returns.
            if (selectedIndices.length == 0) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                return;
            }
            // The selected indices point into the list as shown (it may be sorted), so the
            // recipients are taken from the list's model; removal works on a copy.
            Vector vecRecipients = (Vector) recipients.clone();
            iIMPrincipal aValue;
            for (int i = 0; i < selectedIndices.length; i++) {
                aValue = (iIMPrincipal) recipientModel.getElementAt(selectedIndices[i]);
                vecRecipients.removeElement(aValue);
                recipientIds.removeElement(aValue.getUID());
            }
            recipients = vecRecipients;
            recipientModel.setPrincipals(recipients);
            recipientList.getSelectionModel().clearSelection();
        }

        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

}
