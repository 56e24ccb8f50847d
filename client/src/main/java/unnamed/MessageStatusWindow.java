/*
 * Window that lists the recipients of one message with a per-recipient status, plus a response
 * summary for polls. There are three entry paths. A freshly sent message starts every recipient as
 * "sent". A poll adds counts per answer. A received status message is rebuilt from its Hashtable
 * body under the users, status and values keys. For a sent message or poll, the window listens for
 * status events and applies matching ones on the Swing event thread through StatusUpdater.
 * StatusUpdater and the table model work on this window's vectors and arrays through the static
 * accessors at the end. close() stops listening, unregisters the window and disposes it.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.MsgStatusListener;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public final class MessageStatusWindow extends BaseFrame implements MsgStatusListener{
    /**
     * Shared by all instances; every label and key below is looked up from it once, when the class
     * loads.
     */
    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
    private static final String receivedLabel = bundle.getString("MsgStatus_status_received");
    private static final String readLabel = bundle.getString("MsgStatus_status_read");
    private static final String receivedButAwayLabel = bundle.getString("MsgStatus_status_received_but_away");
    private static final String sentLabel = bundle.getString("MsgStatus_status_sent");
    private static final String unknownLabel = bundle.getString("MsgStatus_status_unknown");
    private static final String offlineForwardedLabel = bundle.getString("MsgStatus_status_offline_forwarded");
    
    
    JScrollPane userScroll;
    JTable recipientTable;
    JPanel buttonPanel;
    JButton closeButton;
    JButton helpButton;
    JLabel summaryLabel;
    JScrollPane responseScroll;
    JTextPane responseText;
    
    /**
     * Kept in fields so that close() can remove the same instances it added.
     */
    private StatusWindowCloseListener windowListener = new StatusWindowCloseListener(this);
    private StatusButtonListener actionListener = new StatusButtonListener(this);
    /**
     * Applied every time the window is shown; see setVisible.
     */
    private Point location;
    /**
     * displayNames and uids run in parallel: index i in each refers to the same recipient, and
     * uids is used to skip duplicates.
     */
    private Vector displayNames = new Vector();
    private Vector uids = new Vector();
    /**
     * Sized to the recipient list passed in, so its length can exceed the number of unique uids.
     */
    private String[] statusTexts;
    private Integer[] values;
    private Message message;
    private StatusTableModel model;
    /**
     * Empty unless the poll constructor replaces it; pollCounts stays null in the other
     * constructors.
     */
    private Vector pollAnswers = new Vector();
    private int[] pollCounts;
    /**
     * Read and advanced only through nextReceivedIndex and nextReadIndex.
     */
    private int receivedCount = 0;
    private int readCount = 0;
    /**
     * Decides in initComponents whether the summary label and response pane are built at all.
     */
    private boolean showSummary = false;
    /**
     * Keys of the status-message body; the same bundle strings are used to write the body in
     * buildStatusMessage and to read it in the fourth constructor.
     */
    static final String receivedKey = bundle.getString("received");
    static final String readKey = bundle.getString("read");
    public static final String usersKey = bundle.getString("users");
    public static final String statusKey = bundle.getString("status");
    public static final String valuesKey = bundle.getString("values");
    
    
    public MessageStatusWindow(Point location, Message message, boolean showSummary){
        
        this.location = location;
        this.showSummary = showSummary;
        this.message = message;
        // initComponents reads message and showSummary, so both are assigned first.
        initComponents();
        WindowTracker.addWindow(this);
        
    }
    
    
    public MessageStatusWindow(Point location, Message message, Vector recipients){
        
        this(location, message, false);
        // From here on, status events reach msgStatusChange until close() removes the listener.
        ClientState.session.addMsgStatusListener(this);
        loadRecipients(recipients);
        showWindow();
        
    }
    
    
    public MessageStatusWindow(Point point, Message message, Vector recipients, Vector answers){
        
        // Passing true builds the summary components, which updateSummary writes into.
        this(point, message, true);
        pollAnswers = answers;
        // one extra slot counts answers that match none of the offered ones
        pollCounts = new int[answers.size() + 1];
        // All counts are still zero here, so each answer is listed with 0.
        updateSummary();
        ClientState.session.addMsgStatusListener(this);
        loadRecipients(recipients);
        showWindow();
        
    }
    
    
    public MessageStatusWindow(Point location, Message message){
        
        this(location, message, false);
        // The body must be a Hashtable; values must be an Integer[], or the casts throw
        // ClassCastException.
        Hashtable body = (Hashtable)this.message.getBody();
        Vector uids = (Vector)body.get(usersKey);
        Vector statuses = (Vector)body.get(statusKey);
        values = (Integer[])body.get(valuesKey);
        loadDisplayedRecipients(statuses, uids);
        
        // Hides the button row when the message was not sent by the current user, or when it is a
        // poll.
        if(!(message.getFrom().getUID().equals(ClientState.environment.me.getUID())) || message.getContentType().equals("net/poll"))    
            buttonPanel.setVisible(false);
        
        showWindow();
        
    }
    
    
    private final void initComponents(){
        
        userScroll = new JScrollPane();
        recipientTable = new JTable();
        buttonPanel = new JPanel();
        closeButton = new JButton();
        helpButton = new JButton();
        summaryLabel = new JLabel();
        responseScroll = new JScrollPane();
        responseText = new JTextPane();
        
        // The subject replaces __MACRO__ in the title template; with no message, only a debug line
        // is written and no title is set.
        if(message != null)
            setTitle(StringUtility.substitute(bundle.getString("MsgStatus_title_"), "__MACRO__", message.getSubject()));
        else
            ClientState.debug("MsgStatus.initComponents(): message is null");
        
        getContentPane().setLayout(new GridBagLayout());
        
        getRootPane().setDefaultButton(closeButton);
        
        setSize(600, 240);
        // Kept hidden until showWindow has set up the table.
        setVisible(false);
        userScroll.setOpaque(true);
        // An empty tooltip string becomes null, which removes the tooltip instead of showing an
        // empty one; the same pattern repeats below.
        userScroll.setToolTipText(bundle.getString("scrollStatus_toolTipText").length() != 0 ? bundle.getString("scrollStatus_toolTipText") : null);
        getContentPane().add(userScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));
        recipientTable.setToolTipText(bundle.getString("tblStatus_toolTipText").length() != 0 ? bundle.getString("tblStatus_toolTipText") : null);
        userScroll.setViewportView(recipientTable);
        
        if(showSummary){
            
            // With auto-resize off, the columns keep their set widths and the table scrolls
            // sideways in the smaller poll layout.
            recipientTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            userScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            summaryLabel.setText(bundle.getString("summary_responses"));
            summaryLabel.setLabelFor(responseScroll);
            getContentPane().add(summaryLabel, new GridBagConstraints(0, 1, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(7, 5, 2, 5), 0, 0));
            responseText.setEditable(false);
            responseText.setLogicalStyle(TextStyles.getDefaultStyle());
            responseScroll.setOpaque(true);
            responseScroll.setToolTipText(bundle.getString("scrollStatus_toolTipText").length() != 0 ? bundle.getString("scrollStatus_toolTipText") : null);
            responseScroll.setViewportView(responseText);
            getContentPane().add(responseScroll, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));
            
        }
        
        closeButton.setText(bundle.getString("btnClose_text"));
        // The mnemonic is the first character of the bundle string, so that string must not be
        // empty.
        closeButton.setMnemonic(bundle.getString("btnClose_text_M").charAt(0));
        closeButton.setActionCommand(bundle.getString("btnClose_actionCommand"));
        closeButton.setToolTipText(bundle.getString("btnClose_toolTipText").length() != 0 ? bundle.getString("btnClose_toolTipText") : null);
        buttonPanel.add(closeButton);
        helpButton.setText(bundle.getString("btnHelp_text"));
        helpButton.setMnemonic(bundle.getString("btnHelp_text_M").charAt(0));
        helpButton.setActionCommand(bundle.getString("btnHelp_actionCommand"));
        helpButton.setToolTipText(bundle.getString("btnHelp_toolTipText").length() != 0 ? bundle.getString("btnHelp_toolTipText") : null);
        buttonPanel.add(helpButton);
        buttonPanel.setToolTipText(bundle.getString("pnlButtons_toolTipText").length() != 0 ? bundle.getString("pnlButtons_toolTipText") : null);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        // Row 3 stays below the summary rows 1 and 2, even when those are not added.
        getContentPane().add(buttonPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
        closeButton.addActionListener(actionListener);
        helpButton.addActionListener(actionListener);
        
    }
    
    
    /**
     * Worked example: answers ["Yes", "No"] with counts [3, 1, 2] give a Yes line with 3 and a No
     * line with 1, then an "other" line with 2. Line separators go only between entries. The
     * "other" line appears only when the extra slot is above zero.
     */
    public final void updateSummary(){
        
        StringBuffer buffer = new StringBuffer();
        
        for(int index = 0;index < pollAnswers.size();index++){
            
            String message = StringUtility.substitute(bundle.getString("poll_summary_answer_"), "__MACRO__", (String)pollAnswers.get(index));
            message = StringUtility.substitute(message, "__MACRO1__", String.valueOf(pollCounts[index]));
            buffer.append(message);
            if(index != pollAnswers.size() - 1)
                buffer.append(StringUtility.lineSeparator);
            
        }
        
        if(pollCounts[pollAnswers.size()] > 0){
            
            buffer.append(StringUtility.lineSeparator);
            buffer.append(StringUtility.substitute(bundle.getString("poll_summary_other_"), "__MACRO__", String.valueOf(pollCounts[pollAnswers.size()])));
            
        }
        
        responseText.setText(buffer.toString());
    }
    
    
    private final void loadDisplayedRecipients(Vector statuses, Vector users){
        
        statusTexts = new String[statuses.size()];
        // copyInto requires every status element to be a String, or it throws ArrayStoreException.
        statuses.copyInto(statusTexts);
        
        // Users are de-duplicated by UID; the statuses are copied whole, without de-duplication.
        for(int index = 0;index < users.size();index++){
            
            iIMPrincipal user = (iIMUser)users.elementAt(index);
            if(!(uids.contains(user.getUID()))){
                
                uids.addElement(user.getUID());
                displayNames.addElement(user.getDisplayName());
                
            }
            
        }
        
    }
    
    
    /**
     * Worked example: users [A, B, A] give uids [A, B] and statusTexts [sent, sent, ""]; a repeat
     * keeps its slot, with an empty status.
     */
    private final void loadRecipients(Vector users){
        
        statusTexts = new String[users.size()];
        values = new Integer[users.size()];
        
        for(int index = 0;index < users.size();index++){
            
            iIMPrincipal user = (iIMUser)users.elementAt(index);
            if(!(uids.contains(user.getUID()))){
                
                uids.addElement(user.getUID());
                displayNames.addElement(user.getDisplayName());
                statusTexts[index] = sentLabel;
                
            }else
                
                statusTexts[index] = "";
            
        }
        
    }
    
    
    /**
     * The table is set up before setVisible, so the model exists when the window first paints; the
     * position comes from the setVisible override.
     */
    private final void showWindow(){
        
        addWindowListener(windowListener);
        setIconImage(IconLoader.loadAppIcon(this).getImage());
        setupTable();
        setVisible(true);
        
    }
    
    
    private final void setupTable(){
        
        model = new StatusTableModel(this, null);
        recipientTable.setModel(model);
        // Cells of the JComponent class use the custom renderer and editor.
        recipientTable.setDefaultRenderer(JComponent.class, new StatusCellRenderer());
        recipientTable.setDefaultEditor(JComponent.class, new ComponentCellEditor());
        recipientTable.setCellSelectionEnabled(false);
        recipientTable.setRowSelectionAllowed(true);
        recipientTable.getTableHeader().setReorderingAllowed(false);
        // The User and Status columns are set to widths 100 and 470.
        MessageActions.setupColumn(recipientTable, 0, true, 100, bundle.getString("User"));
        MessageActions.setupColumn(recipientTable, 1, true, 470, bundle.getString("Status"));
        recipientTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
    }
    
    
    public final void msgStatusChange(MessageStatusEvent event){
        
        // Events for other messages are ignored; matching ones are applied later on the Swing
        // event thread by StatusUpdater.
        if(message.getMsgid().equals(event.getMsgid()))
            SwingUtilities.invokeLater(new StatusUpdater(this, event));
        
    }
    
    
    private final void sendStatusRequest(){
        
        // Posts a "net/status" message that carries the current recipients and statuses.
        QueueMsg queue = buildStatusMessage("net/status");
        MessageStore.post(queue);
        
    }
    
    
    /**
     * Builds a body of the same shape the fourth constructor reads. The uid strings are resolved
     * back to principals, and statusTexts is copied whole, blank duplicate entries included.
     */
    private final QueueMsg buildStatusMessage(String contentType){
        
        QueueMsg queue = new QueueMsg();
        queue.setTo(message.getTo());
        queue.setSubject(message.getSubject());
        Hashtable hashtable = new Hashtable();
        Vector statuses = new Vector();
        
        for(int index = 0;index < statusTexts.length;index++)
            statuses.addElement(statusTexts[index]);
        
        String ids[] = new String[uids.size()];
        uids.copyInto(ids);
        iIMPrincipal principals[] = PrincipalUtil.getPrincipals(ids);
        Vector users = new Vector();
        
        for(int index = 0;index < principals.length;index++)
            users.addElement(principals[index]);
        
        hashtable.put(statusKey, statuses);
        hashtable.put(usersKey, users);
        hashtable.put(valuesKey, values);
        queue.setBody(hashtable);
        queue.setContentType(contentType);
        
        return queue;
        
    }
    
    
    public final void close(){
        
        setVisible(false);
        ClientState.session.removeMsgStatusListener(this);
        Random random = new Random();
        long time = random.nextLong();
        Random random1 = new Random(time);
        int uniqueId = random1.nextInt();
        
        // Makes a negative id positive; Integer.MIN_VALUE stays negative, because its negation
        // overflows.
        if(uniqueId < 0)
            uniqueId *= -1;
        
        Message sendMessage = buildStatusMessage("status");
        sendMessage.setMsgid(Integer.toString(uniqueId));
        sendMessage.setFrom(new iIMQueue(ClientState.environment.me));
        // Listeners are removed before dispose so that the window holds no references to them
        // afterwards.
        WindowTracker.removeWindow(this);
        closeButton.removeActionListener(actionListener);
        helpButton.removeActionListener(actionListener);
        removeWindowListener(windowListener);
        dispose();
        iIM.windowClosed();
        
    }
    
    
    public final void setVisible(boolean visible){
        
        // Every show moves the window back to the stored location.
        if(visible)
            setLocation(location);
        
        super.setVisible(visible);
        
    }
    
    
    /**
     * Package-level accessors that return the live fields themselves, so callers change this
     * window's state directly.
     */
    static final Vector getUids(MessageStatusWindow window){
        return window.uids;
    }
    static final Integer[] getValues(MessageStatusWindow window){
        return window.values;
    }
    /**
     * Returns the current count and then advances it: the first call gives 0, the next gives 1.
     */
    static final int nextReceivedIndex(MessageStatusWindow window){
        return window.receivedCount++;
    }
    static final String getReceivedLabel(){
        return receivedLabel;
    }
    static final int nextReadIndex(MessageStatusWindow window){
        return window.readCount++;
    }
    static final String getReadLabel(){
        return readLabel;
    }
    static final String getReceivedButAwayLabel(){
        return receivedButAwayLabel;
    }
    static final String getOfflineForwardedLabel(){
        return offlineForwardedLabel;
    }
    static final String getUnknownLabel(){
        return unknownLabel;
    }
    static final Vector getPollAnswers(MessageStatusWindow window){
        return window.pollAnswers;
    }
    static final int[] getPollCounts(MessageStatusWindow window){
        return window.pollCounts;
    }
    static final String[] getStatusTexts(MessageStatusWindow window){
        return window.statusTexts;
    }
    static final StatusTableModel getModel(MessageStatusWindow window){
        return window.model;
    }
    static final Vector getDisplayNames(MessageStatusWindow window){
        return window.displayNames;
    }
}
