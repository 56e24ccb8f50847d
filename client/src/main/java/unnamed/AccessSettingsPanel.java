/*
 * A Swing panel that shows and edits a user's access list. It has a combo for the default access
 * (all or none), a list of principals, and a button that opens a user picker. fillUserAclList
 * loads the list through AccessControl into aclList and the shared principals vector, then
 * refreshes the list model. The add button replaces principals with the picker's selection.
 * applyPrincipals copies principals back into aclList, and saveUserAclList stores the default
 * choice and writes aclList. aclList is only assigned in fillUserAclList, so that call must come
 * before applyPrincipals or saveUserAclList.
 */
package unnamed;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AccessSettingsPanel extends JPanel implements ActionListener
{
    /**
     * Holds the list read by fillUserAclList and is null until then; applyPrincipals and
     * saveUserAclList both dereference it.
     */
    private BooleanAccessControlList aclList;
    private ContactListModel aclModel;
    private ContactCellRenderer renderer;
    /**
     * Holds the UIDs of the entries in principals, in the same order; both vectors are rebuilt
     * together on every fill and every picker run.
     */
    private Vector principalNames;
    /**
     * fillUserAclList refills this vector in place and calls refresh, while addUsersToAcl swaps in
     * a new vector and hands it to the model through setPrincipals.
     */
    private Vector principals;
    private JFrame frame;

    public AccessSettingsPanel(JFrame f)
    {
        principalNames = new Vector(5);
        principals = new Vector(5);
        // The widgets are created here because initComponents configures them and expects them to
        // be non-null.
        defaultPanel = new JPanel();
        defaultCombo = new JComboBox();
        listScroll = new JScrollPane();
        userList = new JList();
        addButton = new JButton();
        frame = f;
        initComponents();
    }

    private final void initComponents()
    {
        setLayout(new GridBagLayout());
        setVisible(false);

        defaultPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

        defaultLabel = ComponentFactory.createLabel(resources, "lblDefault_text", "lblDefault_text_M", defaultCombo);

        defaultPanel.add(defaultLabel);

        // Item order is a contract: index 0 is the ALL entry and index 1 is NONE, and both the
        // fill and save methods map a default of true to index 0 and false to index 1.
        defaultCombo.addItem(resources.getString("cmDefault_content_ALL"));
        defaultCombo.addItem(resources.getString("cmDefault_content_NONE"));

        defaultPanel.add(defaultCombo);

        // A gridwidth of REMAINDER makes the cell run to the end of its row.
        add(defaultPanel, new GridBagConstraints(0, 0, GridBagConstraints.REMAINDER, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));

        seeLabel = ComponentFactory.createLabel(resources, "lblSee_text_for_ALL", null, listScroll);
        // The listener is added only after both items are in the combo, so the selection of the
        // first item made while filling it is not reported.
        defaultCombo.addItemListener(new DefaultAccessListener(this));

        add(seeLabel, new GridBagConstraints(0, 1, 2, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));

        listScroll.setOpaque(true);
        // The only cell with non-zero weights, so the list's scroll pane takes all spare space
        // when the panel is resized.
        add(listScroll, new GridBagConstraints(0, 2, 2, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));
        listScroll.setViewportView(userList);

        ComponentFactory.configureButton(addButton, resources, "btnAddUsers_text", "btnAddUsers_text_M", null, "btnAddUsers_toolTipText");

        add(addButton, new GridBagConstraints(0, 3, 2, 1, 0.0D, 0.0D, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
        addButton.addActionListener(this);

        aclModel = new ContactListModel(userList, principals, true);
        renderer = new ContactCellRenderer(aclModel);
        userList.setCellRenderer(renderer);
        userList.setModel(aclModel);

        // Runs once at construction and can only disable controls, never re-enable them.
        updateEnabledState();
    }

    private final void addUsersToAcl()
    {
        ClientUtil.debug("DEBUG AccessSettingsPanel.addUsersToAcl()");
        // The picker receives the current principals as an array.
        iIMPrincipal currentPrincipals[] = new iIMPrincipal[principals.size()];
        principals.copyInto(currentPrincipals);

        UserPickerDialog picker = new UserPickerDialog(frame, currentPrincipals, true, false);
        // Because the dialog is modal, setVisible blocks until it closes, and only then is
        // getSelection read.
        picker.setModal(true);
        picker.setVisible(true);
        // The picker's selection replaces the whole list rather than being appended, and
        // principalNames is derived again from the new vector.
        principals = ClientUtil.toVector(picker.getSelection());
        principalNames = PrincipalUtil.toUidList(principals);
        aclModel.setPrincipals(principals);
    }

    public final void fillUserAclList(iIMUser user)
    {
        ClientUtil.debug("DEBUG AccessSettingsPanel.fillUserAclList()");
        // Both vectors are emptied first, so calling this again for another user does not mix the
        // two lists.
        principals.removeAllElements();
        principalNames.removeAllElements();
        aclList = AccessControl.getAccessList("", user);
        // When no stored list exists, a new empty list is used, so later calls on aclList still
        // have an object.
        if(aclList == null)
        {
            aclList = new BooleanAccessControlList();
            ClientUtil.debug("DEBUG AccessSettingsPanel.fillUserAclList(). aclList is null");
        }
        for(Enumeration enumeration = aclList.entries(); enumeration.hasMoreElements();)
        {
            iIMPrincipal principal = (iIMPrincipal)enumeration.nextElement();
            // Null entries are skipped in both vectors, which keeps principals and principalNames
            // the same length.
            if(principal != null)
            {
                principals.addElement(principal);
                principalNames.addElement(principal.getUID());
                ClientUtil.debug((new StringBuffer()).append("DEBUG AccessSettingsPanel.fillUserAclList(). Added: ").append(principal.getUID()).toString());
            } else
            {
                ClientUtil.debug("DEBUG AccessSettingsPanel.fillUserAclList(). temp was null:");
            }
        }

        aclModel.refresh();
        if(aclList.getDefault())
            defaultCombo.setSelectedIndex(0);
        else
            defaultCombo.setSelectedIndex(1);
    }

    public final void saveUserAclList(iIMUser user)
    {
        // Index 0 is the ALL item, so it maps to a default of true; any other index maps to false.
        if(defaultCombo.getSelectedIndex() == 0)
            aclList.setDefault(true);
        else
            aclList.setDefault(false);
        // Picker changes reach aclList only through applyPrincipals, so a caller that wants them
        // stored calls that method before this one.
        AccessControl.saveAccessList("", user, aclList);
        ClientUtil.debug("DEBUG AccessSettingsPanel.saveUserAclList() called");
    }

    private final void updateEnabledState()
    {
        if(!AccessControl.canEdit(AppState.getSession(), AppState.getUser()))
        {
            addButton.setEnabled(false);
            listScroll.setEnabled(false);
        }
    }

    public final void applyPrincipals()
    {
        // Clearing first makes aclList hold exactly the entries of principals, in vector order.
        aclList.removeAll();
        int i = 0;
        for(int j = principals.size(); i < j; i++)
            aclList.add((iIMPrincipal)principals.elementAt(i));

    }

    public final void removeListeners()
    {
        // Only the button's listener is detached here.
        addButton.removeActionListener(this);
    }

    public final void actionPerformed(ActionEvent e)
    {
        // Shows the wait cursor while the modal picker is open, then goes back to the default
        // cursor.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // Only the add button is handled; for any other source the cursor is just set and then
        // reset.
        if(e.getSource() == addButton)
            addUsersToAcl();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    JPanel defaultPanel;
    JLabel defaultLabel;
    JComboBox defaultCombo;
    JLabel seeLabel;
    JScrollPane listScroll;
    JList userList;
    JButton addButton;
    /**
     * Shared by all instances and loaded once by the static block, before any constructor runs.
     */
    static SafeResourceBundle resources;

    static 
    {
        resources = new SafeResourceBundle("com.meltatra.im.client.swing.config.config");
    }
}
