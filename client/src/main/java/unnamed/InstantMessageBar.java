/*
 * Shows one received message in a frame. The constructor builds the header labels, the rendered
 * body, an optional attachment row and the menu bar, then sets the title according to the mode.
 * Menu events arrive in actionPerformed, which stops flashing and sends each item to its handler.
 * Window activation and dispose both run releaseMessage, which clears flashing and highlighting
 * and, outside mode 6, marks the message read. The static block loads swingBundle when the class
 * is initialised, so every string lookup in the constructor can use it.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.ScrollPaneConstants;

/**
 * Frame that shows one received message with menus for reply, forward, save, print, add contact
 * and help; mode 1 shows it as an alert and mode 6 suppresses flashing, chat replies and marking
 * as read. Reply to a poll sends the answer chosen.
 */
public final class InstantMessageBar extends BaseFrame implements ActionListener
{
    // Fields
    static SafeResourceBundle swingBundle;
    static SafeResourceBundle communicatorBundle;
    private JMenuItem closeItem;
    private JMenuItem forwardItem;
    private JMenuItem replyItem;
    private JMenuItem addContactItem;
    private JMenuItem saveItem;
    private JMenuItem printItem;
    private JMenuItem helpItem;
    private JMenu fileMenu;
    private JMenu toolsMenu;
    private JMenu helpMenu;
    private JMenuBar menuBar;
    private MessagePopupMenu helper;
    /**
     * Set by the constructor and cleared at the end of dispose; reply, forward, save, print and
     * add-contact all read it.
     */
    private Message message;
    private Hashtable table;
    private JLabel fromLabel;
    private JLabel subjectLabel;
    private AttachmentPanel attachmentPanel;
    private JEditorPane bodyPane;
    private boolean visibleFlag;
    /**
     * Display mode given to the constructor: 1 shows the frame as an alert placed behind other
     * windows, 6 turns off flashing, chat replies and read marking, and any other value gets the
     * plain title.
     */
    private int mode;
    private ContentView contentView;

    // Constructors
    public InstantMessageBar(Message msg, int barMode)
    {
        table = null;
        visibleFlag = true;
        // The -1 default is replaced by barMode just below.
        mode = -1;
        ClientConfig.debug("DEBUG: InstantMessageBar.<init>: Starting");
        message = msg;
        mode = barMode;
        // This title is temporary; updateTitle replaces it once the frame is shown.
        String str = swingBundle.getString("InstantMessageBar_title");
        setTitle(str);
        getAccessibleContext().setAccessibleDescription(str);
        getContentPane().setLayout(new GridBagLayout());
        // The frame stays hidden while initComponents adds children and sets its size and
        // location, and is shown only afterwards, so in mode 1 updateTitle calls toBack on a
        // window that is already visible.
        setVisible(false);
        initComponents();
        setVisible(true);
        updateTitle();
        ClientConfig.debug("DEBUG: InstantMessageBar.<init>: Terminating");
    }

    public final void windowOpened(WindowEvent e)
    {
        // Flashing starts only when the settings are neither silent nor flash-disabled, and never
        // in mode 6; actionPerformed and releaseMessage turn it off again.
        if (!AlertPreferences.isSilent(SettingsManager.getSettings()) && AlertPreferences.isFlashEnabled(SettingsManager.getSettings()) && mode != 6)
        {
            setFlashing(true);
        }
    }

    public final void windowClosing(WindowEvent e)
    {
        // Closing goes through this class's dispose, so the message is released and the listeners
        // are removed before the frame is destroyed.
        dispose();
    }

    // Methods
    private final void updateTitle()
    {
        if (mode == 1)
        {
            toBack();
            // The alert source replaces __MACRO__ in the template; for example, a template "Alert
            // from __MACRO__" with the source "ops" gives "Alert from ops".
            String alertTitle = StringUtility.substitute(swingBundle.getString("InstantMessageBar_Alert"), "__MACRO__", MessageActions.getAlertSource());
            setTitle(alertTitle);
            getAccessibleContext().setAccessibleDescription(alertTitle);
            alertUser();
        }
        else
        {
            // The buffer only holds the bundle text, so the title is exactly that string.
            StringBuffer title = new StringBuffer(swingBundle.getString("InstantMessageBar_StringBuffer_buf___new_StringBuffer"));
            setTitle(title.toString());
            getAccessibleContext().setAccessibleDescription(title.toString());
        }
    }

    private final void applyAlertMode()
    {
        if (mode != 1);
    }

    /**
     * Mode 6 returns before doing anything; a poll gets a choice dialog, and every other content
     * type opens a chat with the sender.
     */
    private final void replyToSender()
    {
        if (mode == 6)
            return;
        // a poll is answered: the choice goes back to the sender as its reply
        if (message.getContentType().equals("net/poll"))
        {
            // The poll body is a Hashtable whose MessageContent.BODY entry is a Vector of choices,
            // and the dialog's selection list is built from that Vector's array.
            Vector choices = (Vector)((Hashtable)message.getBody()).get(MessageContent.BODY);
            Object answer = JOptionPane.showInputDialog(this, message.getSubject(), getTitle(),
                JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), null);
            // A null answer means the dialog was cancelled, so no reply is posted.
            if (answer == null)
                return;
            QueueMsg reply = new QueueMsg();
            reply.setContentType("net/pollreply");
            reply.setBody(answer);
            // The correlation id links the reply to this poll's message id.
            reply.setCorrelationMsgId(message.getMsgid());
            reply.addTo(new iIMQueue(PrincipalUtil.getSender(message)));
            MessageStore.post(reply);
            return;
        }
        // startChat takes an array, so the single sender is wrapped in a one-element array.
        iIMUser[] users = new iIMUser[1];
        users[0] = PrincipalUtil.getSender(message);
        iIM.startChat(users);
    }

    private final void initComponents()
    {
        bodyPane = new JEditorPane();
        fromLabel = new JLabel();
        subjectLabel = new JLabel();
        attachmentPanel = new AttachmentPanel(this);
        // Unlike the other items, replyItem is built with a null first argument; initMenus adds
        // this frame as its listener only when replies are enabled.
        closeItem = ComponentFactory.createMenuItem(this, swingBundle, "InstantMessageBar_miClose___new_JMenuItem", "InstantMessageBar_miClose___new_JMenuItem_M", null);
        forwardItem = ComponentFactory.createMenuItem(this, swingBundle, "InstantMessageBar_miForward___new_JMenuItem", "InstantMessageBar_miForward___new_JMenuItem_M", null);
        replyItem = ComponentFactory.createMenuItem(null, swingBundle, "InstantMessageBar_miReply___new_JMenuItem", "InstantMessageBar_miReply___new_JMenuItem_M", null);
        addContactItem = ComponentFactory.createMenuItem(this, swingBundle, "InstantMessageBar_miAddContact_text", "InstantMessageBar_miAddContact_text_M", null);
        saveItem = ComponentFactory.createMenuItem(this, swingBundle, "InstantMessageBar_miSave___new_JMenuItem", "InstantMessageBar_miSave___new_JMenuItem_M", null);
        printItem = ComponentFactory.createMenuItem(this, swingBundle, "InstantMessageBar_miPrint___new_JMenuItem", "InstantMessageBar_miPrint___new_JMenuItem_M", null);
        helpItem = ComponentFactory.createMenuItem(this, swingBundle, "InstantMessageBar_miHelp___new_JMenuItem", "InstantMessageBar_miHelp___new_JMenuItem_M", null);
        setLocation(AlertPreferences.getWindowLocation(SettingsManager.getSettings()));
        bodyPane.setContentType("text/html");
        bodyPane.setEditable(false);
        // The sender's display name, looked up by UID, replaces __MACRO__ in the header template.
        fromLabel.setText(StringUtility.substitute(swingBundle.getString("fromHeader_"), "__MACRO__", PrincipalUtil.getDisplayName(message.getFrom().getUID())));
        // Anchor NORTHWEST and fill NONE, so the header label keeps its natural size at the top
        // left.
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 5, 0, 5), 0, 0);
        getContentPane().add(fromLabel, constraints);
        subjectLabel.setText(StringUtility.substitute(swingBundle.getString("subjectHeader_"), "__MACRO__", message.getSubject()));
        constraints = new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 2, 5), 0, 0);
        getContentPane().add(subjectLabel, constraints);
        contentView = new ContentView(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        contentView.setEditor(bodyPane);
        contentView.setOpaque(true);
        // This is a static field, so it holds the message of whichever frame was built most
        // recently.
        ContentView.currentMessage = message;
        contentView.setOwner(this);
        // The last argument is false only in mode 6.
        ContentView.renderMessage(bodyPane, message, true, mode != 6);
        // Only the body cell has weights of 1.0 and fill BOTH, so it takes all extra space on
        // resize.
        constraints = new GridBagConstraints(0, 2, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0);
        getContentPane().add(contentView, constraints);
        attachmentPanel.setMessage(message);
        // The attachment row is added only when the message has attachments and attachments are
        // enabled globally; the frame is then 510 by 270 instead of 530 by 200.
        if (attachmentPanel.hasAttachments() && ClientConfig.attachmentsEnabled)
        {
            constraints = new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0);
            getContentPane().add(attachmentPanel.getPanel(), constraints);
            setSize(new Dimension(510, 270));
        }
        else
            setSize(new Dimension(530, 200));
        // The menus are built after the body has been rendered, and markInitialized runs last,
        // once everything is in place.
        initMenus();
        applyAlertMode();
        markInitialized(true);
    }

    private final void initMenus()
    {
        fileMenu = new JMenu(swingBundle.getString("menuTitle_File"));
        // charAt(0) needs a non-empty mnemonic string in the bundle; an empty one would throw.
        fileMenu.setMnemonic(swingBundle.getString("menuTitle_File_M").charAt(0));
        toolsMenu = new JMenu(swingBundle.getString("menuTitle_Tools"));
        toolsMenu.setMnemonic(swingBundle.getString("menuTitle_Tools_M").charAt(0));
        helpMenu = new JMenu(swingBundle.getString("menuTitle_Help"));
        helpMenu.setMnemonic(swingBundle.getString("menuTitle_Help_M").charAt(0));
        fileMenu.add(saveItem);
        fileMenu.add(printItem);
        fileMenu.addSeparator();
        fileMenu.add(closeItem);
        // When replies are enabled, the item is shown only for a QueueMsg that allows replies.
        // When they are disabled, the item is never added to a menu and is only disabled.
        if (ClientConfig.replyEnabled)
        {
            toolsMenu.add(replyItem);
            replyItem.addActionListener(this);
            if (message instanceof QueueMsg)
                replyItem.setVisible(((QueueMsg)message).isReplyAllowed());
            else
                replyItem.setVisible(false);
        }
        else
            replyItem.setEnabled(false);
        // The separator after forward is added only together with the forward item.
        if (ClientConfig.forwardEnabled)
        {
            toolsMenu.add(forwardItem);
            toolsMenu.addSeparator();
        }
        else
            forwardItem.setEnabled(false);
        if (ClientConfig.addContactEnabled)
            toolsMenu.add(addContactItem);
        else
            addContactItem.setEnabled(false);
        helpMenu.add(helpItem);
        menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(toolsMenu);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);
    }

    private final void forwardMessage()
    {
        ClientConfig.debug("  DEBUG IMBAR: forwardMsg()");
        // When the client is not connected, only a dialog is shown and nothing is forwarded.
        if (!ConnectionState.isConnected())
        {
            JOptionPane.showMessageDialog(this, iIM.notConnectedMessage);
            return;
        }
        toBack();
        iIM.forward(message);
    }

    private final void removeListeners()
    {
        saveItem.removeActionListener(this);
        // The reply listener is removed under the same condition under which initMenus added it.
        if (ClientConfig.replyEnabled)
            replyItem.removeActionListener(this);
        closeItem.removeActionListener(this);
        if (ClientConfig.forwardEnabled)
        {
            forwardItem.removeActionListener(this);
        }
        addContactItem.removeActionListener(this);
        printItem.removeActionListener(this);
        helpItem.removeActionListener(this);
    }

    public final void setVisible(boolean visible)
    {
        super.setVisible(visible);
    }

    private final void detachListeners()
    {
        removeListeners();
    }

    public final void dispose()
    {
        // releaseMessage runs first because markRead needs message, and message is set to null
        // near the end of this method.
        releaseMessage();
        detachListeners();
        attachmentPanel.cleanup();
        setVisible(false);
        bodyPane = null;
        contentView = null;
        removeAll();
        message = null;
        super.dispose();
    }

    private final void releaseMessage()
    {
        // Flashing and highlighting are cleared in every mode; only read marking is skipped in
        // mode 6.
        setFlashing(false);
        setHighlighted(false);
        if (mode == 6)
            return;
        MessageStore.markRead(message);
    }

    private final void showProperties()
    {
        ClientConfig.debug("   DEBUG IMBAR: show props");
        MessageActions.showProperties(message);
    }

    private final void saveAsHtml()
    {
        // The subject is passed as the suggested name with the .html extension; a null result
        // means the user cancelled, and nothing is written.
        File file = FileChooser.chooseSaveFile(this, message.getSubject(), ".html", swingBundle.getString("HTML_Files"));
        if (file == null)
            return;
        // Writes the body pane's HTML using the configured client encoding.
        FileUtility.save(file, HtmlSourceUtil.getHtml(bodyPane), ClientConfig.encoding);
    }

    private final void viewSource()
    {
        HtmlSourceUtil.showSource(HtmlSourceUtil.getHtml(bodyPane), swingBundle.getString("Source"));
    }

    public final void actionPerformed(ActionEvent e)
    {
        // Any menu action stops flashing first, before it is dispatched.
        setFlashing(false);
        Object source = e.getSource();
        //check menu items
        if (source == replyItem)
        {
            replyToSender();
        }
        else if (source == saveItem)
        {
            saveAsHtml();
        }
        else if (source == closeItem)
        {
            dispose();
        }
        else if (source == forwardItem)
        {
            forwardMessage();
        }
        else if (source == addContactItem)
        {
            openAddContactDialog();
        }
        else if (source == printItem)
        {
            MessageActions.print(this, message.getSubject(), bodyPane);
        }
        else if (source == helpItem)
        {
            // Opens the help topic for received alerts.
            HelpLauncher.showHelp("receivealert");
        }
    }

    public final void windowActivated(WindowEvent e)
    {
        super.windowActivated(e);
        // Each activation runs releaseMessage again, so markRead can be called more than once for
        // the same message.
        releaseMessage();
    }

    private final void openAddContactDialog()
    {
        iIMPrincipal[] senders = new iIMPrincipal[1];
        senders[0] = PrincipalUtil.getSender(message);
        // The sender is wrapped in an array and converted to the Vector the picker expects.
        Vector principals = ClientConfig.toPrincipalVector(senders);
        ContactPickerDialog picker = new ContactPickerDialog(this, principals, false);
        // The picker is modal, so setVisible blocks until the dialog is closed.
        picker.setModal(true);
        picker.setVisible(true);
    }

    static
    {
        swingBundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
        communicatorBundle = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");
    }
}
