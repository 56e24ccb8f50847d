/*
 * Builds the chat input area: a toolbar of bold, underline and italic toggles, a size box, a color
 * box, an emoticon button and, when AppConfig.attachmentsEnabled is set, an attach button with a
 * small name list, all above a ChatEditor that fills the rest. Toolbar and emoticon menu clicks go
 * to one ActionHandler built with this panel, while the panel itself listens to the editor and
 * refreshes the toolbar from the caret's style on events of type 3 and 7. The attachment is kept
 * as a single name plus the file's bytes in attachmentName and attachmentData, and callers clear
 * it before attaching another. The ChatEditor has to exist before initComponents runs, because the
 * boxes are preselected from its font size and color. close() takes the listeners off again and
 * closes the editor.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.StyledEditorKit;

/**
 * Chat input panel: a formatting toolbar, an emoticon popup and an optional single attachment,
 * wrapped around a ChatEditor.
 */
public class RoomEditorPanel extends JPanel implements ChatEventListener,PopupMenuListener,Callback
{
    /**
     * Chat-specific texts such as tooltips, error and confirm messages; defaultResources supplies
     * the file chooser's title and button texts.
     */
    private static SafeResourceBundle resources          = Resources.chatBundle;
    private static SafeResourceBundle defaultResources   = Resources.defaultBundle;
    
    /*
    * The editor panel that where the use can write chat content.
    */
    private ChatEditor editor;
    
    //attachment specific variables.
    public String attachmentName = null;
    /**
     * Bytes of the attached file; null means there is no attachment, which is the test
     * onAttachAction uses to choose between attaching and offering removal.
     */
    public byte[] attachmentData = null;    
    
    /**
     * Sits to the right of the toolbar in the first row; nothing in this class adds children to
     * it.
     */
    public JPanel formatPanel = new JPanel();
    JToolBar toolBar = new JToolBar();
    /**
     * Holds the size strings "10" to "36"; applyFontSize turns the selected one into a
     * StyledEditorKit action name.
     */
    JComboBox fontSizeBox = new JComboBox();
    /**
     * Lists the entries of FontFaces.icons; a selection sets the editor's font color through
     * applyFontFace, not a typeface.
     */
    JComboBox fontFaceBox = new JComboBox();
    JToggleButton boldButton = new JToggleButton();
    JToggleButton italicButton = new JToggleButton();
    JToggleButton underlineButton = new JToggleButton();
    JButton attachButton = new JButton();
    JButton emoticonButton = new JButton();
    /**
     * Shows the attached file's name next to the attach button and stays hidden while there is no
     * attachment.
     */
    JList attachmentList = new JList();
    
    /*
    * Pop up menu, for displaying emoticons.
    */
    private PopupMenu popupMenu;    
    
    /* 
    * Handles the actions of the toolbar components and emoticon menu items.
    */
    ActionHandler actionHandler = new ActionHandler(this);
    
    /**
     * Backing data of attachmentListModel: attach adds the file name and clearAttachment empties
     * it, so it normally holds zero or one entry.
     */
    private Vector attachmentNames = new Vector(1);
    private AttachmentListModel attachmentListModel;
    /**
     * Stays null when EmoticonsManager reports no emoticons; the loops over it are bounded by
     * getEmoticonCount, which is then zero.
     */
    private EmoticonItem [] emoticonItems;
    
    /*
    * Top frame that contains this view.
    */    
    private javax.swing.JFrame frame;
    
    /**
     * Maps each action name of the editor's text component to its Action, so applyFontSize can
     * look up an action such as "font-size-12" by name.
     */
    private Hashtable actionMap = null;
    
    public RoomEditorPanel(javax.swing.JFrame frame, ChatSession session)
    {
        this.frame = frame;
        
        // Created first because initComponents reads its font size and color to preselect the two
        // boxes.
        editor = new ChatEditor(this.frame, this, session);
        // Registers this panel so onChatEvent receives the editor's events and can keep the
        // toolbar in step with the caret.
        editor.addChangeListener(this);
        
        actionMap = new Hashtable();
        // When the text component's editor kit derives from StyledEditorKit, these include the
        // font-size-N actions that applyFontSize invokes.
        Action[] ac = getEditor().getEditor().getActions();        
        for (int i = 0 ; i < ac.length ; i++)
        {
            Action a = ac[i];
            // Keyed by Action.NAME; if two actions share a name, the later one in the array
            // replaces the earlier.
            actionMap.put( a.getValue(Action.NAME), a);
        }        
        
        AppConfig.debug("RoomEditorViewContainer.<init>");
        
        //Initialize ui components
        initComponents();
        
        // Construction ends with the typing caret in the editor rather than on a toolbar control.
        editor.requestDefaultFocus();
    }
    
    /*
    * Initialize the UI components.
    */
    private final void initComponents()
    {
        //Create the popup menu.
        popupMenu = new PopupMenu();
        
        //Set the layout.
        setLayout(new GridBagLayout());
        
        //The tool bar is not floatable.
        toolBar.setFloatable(false);
        // Right-aligned with 5 px horizontal and 2 px vertical gaps.
        formatPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 2));
        
        // Row 0 holds the toolbar on the left and formatPanel, which takes the remaining columns,
        // on the right; both have horizontal weight but no vertical weight.
        add(toolBar,  new GridBagConstraints
            (GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
        add(formatPanel,  new GridBagConstraints
            (GridBagConstraints.RELATIVE, 0, GridBagConstraints.REMAINDER, 1, 1.0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The editor starts its own row at column 0 and is the only component with vertical
        // weight, so it takes all extra height and fills it.
        add(editor,  new GridBagConstraints
            (0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
        //Create the components.
        boldButton.setAction(new StyledEditorKit.BoldAction());
        // Fixed 25 by 25 size keeps each toggle square around its icon.
        boldButton.setMinimumSize(new Dimension(25, 25));
        boldButton.setPreferredSize(new Dimension(25, 25));
        boldButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/bold.gif", this));
        // setAction gave the button the action's name as its text; clearing it leaves only the
        // icon.
        boldButton.setText(null);
        toolBar.add(boldButton);
        
        
        underlineButton.setAction(new StyledEditorKit.UnderlineAction());
        underlineButton.setMinimumSize(new Dimension(25, 25));
        underlineButton.setPreferredSize(new Dimension(25, 25));
        underlineButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/underline.gif", this));
        underlineButton.setText(null);
        toolBar.add(underlineButton);
        
        
        italicButton.setAction(new StyledEditorKit.ItalicAction());
        italicButton.setMinimumSize(new Dimension(25, 25));
        italicButton.setPreferredSize(new Dimension(25, 25));
        italicButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/italic.gif", this));
        italicButton.setText(null);
        toolBar.add(italicButton);
        
        toolBar.addSeparator();
        
        
        fontFaceBox.setMinimumSize(new Dimension(50, 25));
        fontFaceBox.setPreferredSize(new Dimension(50, 25));
        // The color box drops down up to 10 rows at a time.
        fontFaceBox.setMaximumRowCount(10);
        toolBar.add(fontFaceBox);
        
        fontSizeBox.setMinimumSize(new Dimension(50, 25));
        fontSizeBox.setPreferredSize(new Dimension(50, 25));
        // Five visible rows for six sizes, so the last size needs a scroll.
        fontSizeBox.setMaximumRowCount(5);
        toolBar.add(fontSizeBox);
        
        toolBar.addSeparator();
        
        emoticonButton.setMinimumSize(new Dimension(25, 25));
        emoticonButton.setPreferredSize(new Dimension(25, 25));
        emoticonButton.setIcon(IconLoader.loadIcon("/com/sun/im/desktop/emoticons/Smiley_16.gif", this));
        
        // With no emoticons the button is never put on the toolbar and emoticonItems stays null.
        if (EmoticonsManager.getEmoticonCount() > 0)
        {
            toolBar.add(emoticonButton);
            
            //This is to get uniqueShortcuts
            String [] uniqueShortcuts = EmoticonsManager.getUniqueShortcuts();
            
            // One item per emoticon, at the same index as its shortcut; getUniqueShortcuts must
            // return at least getEmoticonCount entries.
            emoticonItems = new EmoticonItem  [EmoticonsManager.getEmoticonCount()];
            for (int i = 0; i < EmoticonsManager.getEmoticonCount(); i++)
            {
                emoticonItems[i] = new EmoticonItem(this, null);
                // Each menu item shows the icon for its shortcut and reports clicks to
                // actionHandler, and the shortcut string is kept alongside it.
                emoticonItems[i].menuItem = new JMenuItem(EmoticonsManager.getIcon(uniqueShortcuts[i]));
                emoticonItems[i].menuItem.addActionListener(actionHandler);
                emoticonItems[i].shortcut = uniqueShortcuts[i];
            }
        }
        
        /*
        *If the attachment is enabled in the code then only add the attchments
        *related ui components to the tool bar.
        */
        if (AppConfig.attachmentsEnabled)
        {
            // Attachment controls sit after their own separator; the name list starts hidden and
            // is shown by attach.
            toolBar.addSeparator();
            
            attachButton.setMinimumSize(new Dimension(25, 25));
            attachButton.setPreferredSize(new Dimension(25, 25));
            attachButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/attach.gif", this));
            attachButton.setToolTipText(resources.getString("btnAddLink_toolTipText"));
            
            toolBar.add(attachButton);
            toolBar.add(attachmentList);
            attachmentList.setVisible(false);
        }
        
        /*
        * Populate the font size and font face combo boxes.
        */
        populateFontSizes();
        // Both boxes are filled and preselected before their listeners are added below, so the
        // initial selection does not reach actionHandler or change the editor.
        populateFontFaces();
        
        //Now add the listeners.
        
        fontSizeBox.addActionListener(actionHandler);
        fontFaceBox.addActionListener(actionHandler);
        
        boldButton.addActionListener(actionHandler);
        italicButton.addActionListener(actionHandler);
        underlineButton.addActionListener(actionHandler);
        
        // Added even when the button was left off the toolbar, where it can never be clicked.
        emoticonButton.addActionListener(actionHandler);
        
        // Lets the panel empty the emoticon menu whenever it closes; see
        // popupMenuWillBecomeInvisible.
        popupMenu.addPopupMenuListener(this);
        
        if (AppConfig.attachmentsEnabled)
        {            
            attachButton.addActionListener(actionHandler);
            // The model is given the names vector; attach adds to that vector and then calls
            // refresh on the model.
            attachmentListModel = new AttachmentListModel(this, attachmentList, attachmentNames);
            attachmentList.setModel(attachmentListModel);
            // The renderer is built with the same model the list uses.
            CellRenderer cellRenderer = new CellRenderer(this, attachmentListModel);
            attachmentList.setCellRenderer( cellRenderer);
            // a file dropped on the panel is attached
            new DropTarget(this, new FileDropListener(this, attachmentList));
        }
    }
    
    /**
     * The button is always created with the panel, so this check never fails; a non-TabbedChatFrame
     * frame throws ClassCastException here.
     */
    public final void setAttachEnabled( boolean enable)
    {
        if ( attachButton != null)
        {
            attachButton.setEnabled(enable);
            ((TabbedChatFrame)frame).setAttachEnabled(enable);
        }
    }
    
    /*=============************===============************===============************
    *                                   EDITOR API
    *=============************===============************===============************=*/
    /*
    * Set whether the toolbar is visible.
    */
    public final void setToolBarVisible(boolean visible)
    {
        toolBar.setVisible(visible);
    }
    
    /*
    * Return whether the toolbar is visible.
    */
    public final boolean isToolBarVisible()
    {
        return toolBar.isVisible();
    }
    
    /*
    * Return the editor that this contains.
    */
    public final ChatEditor getEditor()
    {
        return editor;
    }
    
    /*
    * Show the emoticon menu when the provided component is the emoticon button.
    */
    private final void showEmoticonMenu(Component parent)
    {
        // Any other component is ignored; the items are added on each call because
        // popupMenuWillBecomeInvisible removes them all whenever the menu closes.
        if ( parent == emoticonButton)
        {
            for (int i = 0; i < EmoticonsManager.getEmoticonCount(); i++)
            {
                popupMenu.add(emoticonItems[i].menuItem);
            }
            
            //Display the pop up menu.
            popupMenu.showAt(emoticonButton, new Point(20, 20));
            
            return;
        }
    }
                
    /**
    * Remove any registered listeners.
    */
    private final void removeListeners()
    {
        // UnBind the listeners
        for (int i = 0; i < EmoticonsManager.getEmoticonCount(); i++)
        {
            // Runs zero times when there are no emoticons, so the null emoticonItems is never
            // touched.
            emoticonItems[i].menuItem.removeActionListener(actionHandler);
        }
        
        popupMenu.removePopupMenuListener(this);
        
        fontSizeBox.removeActionListener(actionHandler);
        fontFaceBox.removeActionListener(actionHandler);
        
        boldButton.removeActionListener(actionHandler);
        italicButton.removeActionListener(actionHandler);
        underlineButton.removeActionListener(actionHandler);
        
        emoticonButton.removeActionListener(actionHandler);
    }
        
    /**
    * <b>close()</b>
    * Called before RoomEditorPanel is closed.
    */    
    public final void close()
    {
        // remove all listeners
        removeListeners();
        
        // Close the editor panel
        editor.close();
    }
    
    /*
    * Populate the font size combo box.
    */
    private final void populateFontSizes()
    {
        // Each size here needs a matching "font-size-N" action in actionMap, since applyFontSize
        // looks the action up by that name.
        fontSizeBox.addItem("10");
        fontSizeBox.addItem("12");
        fontSizeBox.addItem("14");
        fontSizeBox.addItem("18");
        fontSizeBox.addItem("24");
        fontSizeBox.addItem("36");
        
        // Selects the editor's size as text; for a size not in the list the uneditable box keeps
        // its current selection, the first item, so a size of 11 shows "10".
        fontSizeBox.setSelectedItem(String.valueOf(editor.getFontSize()));
    }
    
    private final void populateFontFaces()
    {
        for (int i = 0; i < FontFaces.icons.length; i++)
        {
            // Entries are icons, so the box draws each one rather than text.
            fontFaceBox.addItem(FontFaces.icons[i]);
        }
        
        // indexOf finds the editor's current color among the icons; an index of -1 leaves the box
        // with no selection.
        fontFaceBox.setSelectedIndex(FontFaces.indexOf( FontFaces.icons, editor.getFontColor()));
    }
    
    /*
    * Called when user press the attach button
    */
    public final void chooseAttachment()
    {
        //Choose the attachment 
        File attachment = null;
        // Any exception from the chooser is swallowed and leaves attachment null, which is then
        // reported like any other failure.
        try
        {
            attachment = FileChooser.chooseFile(this, null, null, 
                defaultResources.getString("ChooserDialog_title"), 
                    defaultResources.getString("btnAttach_text"), 
                        defaultResources.getString("btnAttach_text_M"));
        }
        catch (Exception etc)
        {
        }
        
        // A null result or a path that is not a regular file, such as a directory, shows one error
        // dialog and attaches nothing.
        if (attachment == null || attachment.isFile() == false)
        {
            JOptionPane.showMessageDialog( frame, 
                resources.getString("Error_while_attaching_file"));
            return;
        }
        attach(attachment);
    }

    /** Attaches the file; the panel holds no attachment yet. */
    final void attach(File attachment)
    {
        editor.startTimer();
        
        // The array is sized from the file length cast to int and filled by
        // HtmlSourceUtil.readFile, so a 2048-byte file gives a 2048-byte array.
        attachmentData = new byte[(int)attachment.length()];
        
        // Get the bytes of the file
        HtmlSourceUtil.readFile(null, attachment, attachmentData);
        
        // From here attachmentData is non-null, so the next attach click offers removal, and that
        // prompt shows this name.
        attachmentName = attachment.getName();
                        
        //Now set the button icon to be a remove attach one.
        attachButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/attach_delete.gif", this));
        // Once a file is attached the button acts as remove, so its icon and tooltip switch; the
        // file name replaces __MACRO__ in the text.
        String text = resources.getString("btnRemoveLink_toolTipText");
        String newText = StringUtility.substitute(text, "__MACRO__",
                                            attachment.getName());
        attachButton.setToolTipText(newText);
        attachmentList.setVisible(true);
        // Places the list by hand at x 260, y 2, with 10 px of width per character: "notes.txt"
        // has 9 characters and gets 90 by 18 px.
        attachmentList.setBounds(260,2,attachment.getName().length()*10, 18);

        String tipText = resources.getString("AttachFileToolTip");
        String rep = StringUtility.substitute(tipText, "__MACRO__",
                                            attachment.getName());
        attachmentList.setToolTipText(rep);
        // The name joins the model's vector, which refresh then picks up.
        attachmentNames.addElement(attachment.getName());
        attachmentListModel.refresh();
        editor.requestDefaultFocus();
    }
    
    /**
    *Clear the attachment.
    */    
    private final void clearAttachment()
    {
        //Now set the button icon to be an attach one.
        attachButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/attach.gif", this));
        // Reverses each visible change attach made: icon, tooltip, list selection, names and
        // visibility.
        attachButton.setToolTipText(resources.getString("btnAddLink_toolTipText"));
        attachmentList.clearSelection();
        attachmentNames.removeAllElements();
        attachmentList.setVisible(false);
        // Refreshes the toolbar's look after the list is hidden.
        toolBar.updateUI();
        attachmentName = null;
        // With attachmentData null again, the next attach click opens the chooser instead of the
        // removal prompt.
        attachmentData = null;
    }
    
    /*
    * Apply display the size 
    */
    private final void applyFontSize()
    {
        String visual  = (String)fontSizeBox.getSelectedItem();
        // Builds the name of the matching size action; selecting "18" gives "font-size-18".
        String actionName = "font-size-" + visual;
        // A name missing from actionMap gives null here, so every size offered in the box needs a
        // matching action.
        StyledEditorKit.StyledTextAction a = ((StyledEditorKit.StyledTextAction)actionMap.get(actionName));
        // The source is the size box, not a text component, so the StyledEditorKit action works on
        // the most recently focused text component, normally the editor.
        a.actionPerformed( new ActionEvent( fontSizeBox, ActionEvent.ACTION_PERFORMED, actionName) );       
        editor.requestDefaultFocus(); 
    }
    
    private final void applyFontFace()
    {
        // -1 means nothing is selected, and the color is then left unchanged.
        int index = fontFaceBox.getSelectedIndex();
        if (index > -1)
        {
            // The index is valid in FontFaces.icons because the box was filled from that array in
            // order.
            ColorIcon icon = (ColorIcon)FontFaces.icons[index];
            editor.setFontColor(icon.getColor());             
        }
        editor.requestDefaultFocus(); 
    }
    
    /*
    * Update the state of the toolbar components based on the content of the text panel under
    * the use caret.
    */
    public final void updateStyleControls()
    {                
        // Reads bold, italic and underline at the caret; setSelected on a toggle fires no
        // ActionEvent, so these toggles keep their listeners attached.
        boldButton.setSelected( HtmlSourceUtil.isBold(  editor.getEditor() ));
        italicButton.setSelected( HtmlSourceUtil.isItalic(editor.getEditor()) );
        underlineButton.setSelected( HtmlSourceUtil.isUnderline( editor.getEditor()) );
        
        // A combo box fires an ActionEvent when its selection is set in code, so actionHandler is
        // detached first; otherwise showing the caret's color would apply it to the editor again.
        fontFaceBox.removeActionListener(actionHandler);        
        fontFaceBox.setSelectedIndex( 
                FontFaces.indexOf( FontFaces.icons, HtmlSourceUtil.getFontColor( editor.getEditor())));
        fontFaceBox.addActionListener(actionHandler); 
        
        fontSizeBox.removeActionListener(actionHandler);        
        // Same guard for the size; a size not in the list leaves the previous selection showing.
        fontSizeBox.setSelectedItem ( String.valueOf(HtmlSourceUtil.getFontSize(editor.getEditor())));
        fontSizeBox.addActionListener(actionHandler); 
    }
    
    /**
    *This is the editor version of the attachment reset
    */    
    public final void resetAttachment()
    {
        // Public wrapper that runs the same reset as confirming removal.
        clearAttachment();
    }

    /** A file dropped on the panel replaces the attachment. */
    public final void onFilesDropped(java.util.List files)
    {
        // Only the first dropped file is used; clearing first keeps attach's no-attachment
        // precondition.
        clearAttachment();
        attach((File) files.get(0));
    }

    public final void onComplete()
    {
    }
    
    /*
    * Handle events coming from the editor
    */    
    public final void onChatEvent(ChatEvent e)
    {
        // Types 3 and 7 refresh the toolbar from the caret's style; the listed types and any other
        // value are ignored.
        switch (e.getType())
        {
            case 0:
            case 1:
            case 2:
            case 4:
            case 6:
                break;
                
            case 3:
                updateStyleControls();
                break;
                
            case 7:
                updateStyleControls();
                break;                
                
            default:                
        }
    }

    
    /*=============************===============************===============************
    *                                   EVENT HANDLERS
    *=============************===============************===============************=*/

    final void restoreFocusOnStyle( java.awt.event.ActionEvent e)
    {                
        // Passes the toggle's new state to the editor, then returns focus to it so typing
        // continues there.
        editor.setBold(boldButton.isSelected()); // the style kept for the editor's focus
        editor.requestDefaultFocus(); 
    }
    
    final void restoreFocusOnUnderline( java.awt.event.ActionEvent e)
    {
        editor.setUnderline(underlineButton.isSelected()); // the style kept for the editor's focus
        editor.requestDefaultFocus(); 
    }
    
    final void restoreFocusOnItalic( java.awt.event.ActionEvent e)
    {
        editor.setItalic(italicButton.isSelected()); // the style kept for the editor's focus
        editor.requestDefaultFocus(); 
    }
    
    final void onEmoticonAction(java.awt.event.ActionEvent e)
    {
        showEmoticonMenu( emoticonButton);        
    }
    
    final void onAttachAction( java.awt.event.ActionEvent e)
    {
        //If there is an attachment already, offer to remove it.
        if ( attachmentData == null)
        {
            // No attachment yet, so a file is chosen.
            chooseAttachment();
        }
        else 
        {
            // Otherwise removal is confirmed with the attachment name put in for __MACRO__; only
            // YES clears it, while NO or closing the dialog keeps it.
            String display = resources.getString("chatPanel_Confirm_Remove");
            if ( JOptionPane.showConfirmDialog( this, 
                        StringUtility.substitute(
                            resources.getString("chatPanel_Remove_Attachment") , 
                                "__MACRO__", attachmentName), display , JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                clearAttachment();
            }
        }
    }
    
    /**
    * Event handlers for editor's events
    */
    
    /**
    * <b>addEditorListener</b>
    * <b>Description: Add a listener to the editor panel
    */
    public final void addEditorListener(ChatEventListener l)
    {
        // Listeners added here receive the same editor events as this panel.
        editor.addChangeListener(l);
    }
    
    /**
    * <b>removeEditorListener</b>
    * <b>Description: Remove a listener from the editor panel
    */
    public final void removeEditorListener(ChatEventListener l)
    {
        editor.removeChangeListener(l);
        // Also removes this panel itself, so after any call onChatEvent stops and the toolbar no
        // longer follows the caret.
        editor.removeChangeListener(this);
    }
    
    /**
    * <b>postEditorEvent</b>
    * <b>Description: Post an event to the editor panel.
    */
    public final void postEditorEvent(Object source, int type, String text)
    {
        editor.fireChange(source, type, text);
    }    

    /*=============************===============************===============************
    *                                   Focus Management
    *=============************===============************===============************=*/
    public final boolean requestDefaultFocus()
    {
        return editor.requestDefaultFocus();
    }
    
    /*=============************===============************===============================
    *                                       Popup Menu Listener
    *=============================================================================*/
    public final void popupMenuCanceled(javax.swing.event.PopupMenuEvent event)
    {
    }
    
    public final void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent event)
    {
        // Empties the menu each time it closes; showEmoticonMenu adds the items back before each
        // show.
        popupMenu.removeAll();
    }
    
    public final void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent event)
    {            
    }

    /**
     * Static accessors give other classes in the package access to this panel's private state.
     */
    static final Hashtable actionMapOf( RoomEditorPanel p)
    {
        return p.actionMap;
    }

    static final ChatEditor editorOf( RoomEditorPanel p)
    {
        return p.editor;
    }

    static final void applyFontFaceOf( RoomEditorPanel p )
    {
        p.applyFontFace();
    }

    /**
     * Returns null when no emoticons exist.
     */
    static final EmoticonItem[] emoticonItemsOf( RoomEditorPanel p)
    {
        return p.emoticonItems;
    }
}
