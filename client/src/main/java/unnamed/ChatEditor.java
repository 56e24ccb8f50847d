/*
 * An HTML compose panel for a chat session that reports activity to the ChatEventListeners
 * registered on it. A key press starts an 8-second one-shot timer and fires status 2, and later
 * keys restart the timer. When the timer expires or the message is sent, stopTimer fires status 1.
 * sendMessage fires status 0 with the body HTML, clears the document and reapplies the kept style.
 * The bold, italic, underline, size and colour fields track the editor both ways: caret moves read
 * the style back and fire status 7, and every clear writes it back into the new document. close
 * stops the timer and detaches the key and caret listeners.
 */
package unnamed;

import com.meltatra.im.util.HtmlUtility;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class ChatEditor extends BaseChatPanel
    implements ActionListener, CaretListener, TranscriptView, KeyListener
{
    static SafeResourceBundle resourceBundle = Resources.bundle;
    static SafeResourceBundle errorResourceBundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
    /**
     * Style state mirrored with the editor: caretUpdate copies the style at the caret into these
     * fields, and applyStyleToEditor writes them back after a clear.
     */
    private boolean bold = false;
    private boolean italic = false;
    private boolean underline = false;
    private int fontSize = UserSettings.getFontSize(AppState.getSettings());
    private Color fontColor = UserSettings.getFontColor(AppState.getSettings());
    /**
     * The delay in milliseconds before a pause in typing ends the composing state.
     */
    private int timerDelay = 8000;
    private javax.swing.Timer timer;
    ContextMenuListener mouseHandler = new ContextMenuListener(this);
    private PopupMenu contextMenu;
    private JMenuItem viewSourceItem;
    private JMenuItem printItem;
    private JMenuItem attachItem;
    private MenuActionListener menuListener = new MenuActionListener(this);
    /**
     * The ChatEventListener objects called by fireChange, in the order they were registered.
     */
    private LinkedList changeListeners = new LinkedList();
	JFrame frame;
	RoomEditorPanel panelModel;
	ChatSession owner;
   	private Hashtable attributes = null;
    
	int pendingEvents = 0;
	JScrollPane scrollPane = new JScrollPane();	
	JTextPane editor = new HtmlTextPane();

    public ChatEditor(JFrame frame, RoomEditorPanel panel, ChatSession chatSession)
    {
        super();
		this.frame = frame;
		this.panelModel = panel;
		owner = chatSession;
        initialize();
	}
	
	private final void initialize() {
	
		// The timer reports to actionPerformed on this panel; with repeats off, it fires once per
		// start or restart.
		timer = new javax.swing.Timer(timerDelay, this);

		timer.setRepeats(false);
		
		setLayout(new BorderLayout(0, 0));
		
		setSize(400, 250);
	
		scrollPane.setAutoscrolls(true);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setOpaque(true);
  
		add("Center", scrollPane);
				
		scrollPane.setViewportView(editor);
		editor.setContentType("text/html");
		editor.setEditorKit(new HtmlKit());
		//reset style from options
		applyStyleToEditor();

		editor.addCaretListener(this);

		if (UserSettings.isEditorEnhancementOn(AppState.getSettings()))
			HtmlSourceUtil.enhanceEditor(editor);

		// ctrl+ENTER inserts a line break
		editor.getInputMap().put(KeyStroke.getKeyStroke("ctrl ENTER"),"insert-break");
		// Only on JDK 1.3 is the insert-break action replaced with InsertBreakAction.
		if (PlatformUtil.isJDK1_3())
		{
			  editor.getActionMap().put("insert-break", new InsertBreakAction(this));
		}

		// Listen for focus changes
		editor.addFocusListener(new EditorFocusListener(this));

		// keyboard listener for style clearing and the composing timer
		editor.addKeyListener(this);
						  
		editor.addMouseListener(mouseHandler);
		// The panel itself also gets a ContextMenuListener, so mouse events on the panel outside
		// the editor are handled too.
		addMouseListener(new ContextMenuListener(this));
		addPropertyChangeListener(new PanelPropertyListener(this));

		ComponentUtil.install(editor);
	}

	private final void createMenuItems()
    {
        contextMenu = new PopupMenu();
        
        //create new attach item
        attachItem = new JMenuItem(resourceBundle.getString("ChatPanel_attach___new_JMenuItem"));

        viewSourceItem = new JMenuItem(resourceBundle.getString("View_Source"));
        printItem = new JMenuItem(resourceBundle.getString("Print"));

        viewSourceItem.addActionListener(menuListener);
        printItem.addActionListener(menuListener);
        attachItem.addActionListener(menuListener);
    }

    private final void showContextMenu(int x, int y)
    {
		// The menu is built lazily on first use, and later calls reuse the same menu and items.
		if (contextMenu == null) {
			createMenuItems();
	
			contextMenu.add(attachItem);
			contextMenu.add(viewSourceItem);
			contextMenu.add(printItem);
		}
        contextMenu.showAt(editor, new Point(x, y));
    }

    public final boolean requestDefaultFocus()
    {
		// On 1.4 the focus request is queued on the event thread, so the hasFocus result returned
		// below can still be false.
		if (PlatformUtil.isJDK1_4())
		{
			SwingUtilities.invokeLater(new FocusRequester(this));
		} else
			editor.requestFocus();
			
        return editor.hasFocus();
    }

	private final void clearEditor()
    {
        setEditorText("");
    }

    private final void setEditorText(String text)
    {
		// must create new document
		
        if(PlatformUtil.isJDK1_3() || PlatformUtil.isJDK1_4())
        {
			editor.setDocument(editor.getEditorKit().createDefaultDocument());
			insertText(text);
		} else
		{
			editor.setText(text);
		}
    }

    public final void insertText(String text)
    {
        // Replaces the current selection, or inserts at the caret when nothing is selected.
        editor.replaceSelection(text);
        editor.requestFocus();
	}
	
	public final JTextPane getEditor() {
		return editor;
	}
	
    public final int getFontSize(){
        return fontSize;
    }

    public final Color getFontColor(){
        return fontColor;
    }

	private final void loadStyleFromEditor(){
        bold = HtmlSourceUtil.isBold(editor);
        underline = HtmlSourceUtil.isUnderline(editor);
        italic = HtmlSourceUtil.isItalic(editor);
        fontSize = HtmlSourceUtil.getFontSize(editor);
        fontColor = HtmlSourceUtil.getFontColor(editor);
	}

    private final void applyStyleToEditor(){
        HtmlSourceUtil.setBold(editor, bold);
        HtmlSourceUtil.setUnderline(editor, underline);
        HtmlSourceUtil.setItalic(editor, italic);
        HtmlSourceUtil.setFontSize(editor, fontSize);
        HtmlSourceUtil.setFontColor(editor, fontColor);
	}

    /**
     * Each setter writes both to the editor and to its field, so the current field values are
     * pushed back into the editor unchanged.
     */
    private final void restoreStyle(){
        setItalic(italic);
        setBold(bold);
        setUnderline(underline);
        setFontColor(fontColor);
        setFontSize(fontSize);
    }

    private final void removeEditorListeners() {
		editor.removeKeyListener(this);
		editor.removeCaretListener(this);
    }

    public final void close(){
        ClientUtil.debug("   DEBUG CHAT: Closing Chat Editor");
        // stopTimer fires status 1 while the listeners are still registered, because they are only
        // cleared afterwards.
        stopTimer();
        removeEditorListeners();
        changeListeners.clear();       
    }

    public final boolean isUnderline(){
        return underline;
    }

    public final boolean isBold(){
        return bold;
    }

    public final boolean isItalic(){
        return italic;
    }
    
	public final void setUnderline(boolean flag)
    {
        HtmlSourceUtil.setUnderline(editor, flag);
        underline = flag;
    }

    public final void setBold(boolean flag)
    {
        HtmlSourceUtil.setBold(editor, flag);
        bold = flag;
    }

    public final void setItalic(boolean flag)
    {
        HtmlSourceUtil.setItalic(editor, flag);
        italic = flag;
    }

    public final void setFontSize(int size)
    {
        HtmlSourceUtil.setFontSize(editor, size);
        fontSize = size;
    }

    public final void setFontColor(Color color)
    {
		fontColor = color;
        HtmlSourceUtil.setFontColor(editor, fontColor);
     }


    
	///////////////////////////// Timer
	
    /**
     * Starts the timer or restarts it if running
     */
    public final void startTimer()
    {
		// Status 2 fires only when the timer is idle, so a burst of keys reports composing once.
		// For example, keys at 0 s and 5 s start and then restart the timer, and it expires at 13
		// s.
		if (timer != null)
		{
			if (!timer.isRunning())
			{
				fireChange(editor, 2, null);
				timer.start();
			}
			else
			{
				timer.restart();
			}
		}
    }

	/**
	 * Stops composing timer
	 */
    public final void stopTimer()
    {
		// Fires status 1 whenever it is called, whether or not the timer is running.
		fireChange(editor, 1, null);
		timer.stop();
    }

    public final String getEditorHtml()
    {
       return HtmlSourceUtil.getHtml(editor);
    }
	
	public final void printEditor() {
		MessageActions.print(frame, frame.getTitle(), editor);
	}

    public final void showSourceDialog()
    {
        HtmlSourceUtil.showSource(HtmlSourceUtil.getHtml(editor), resourceBundle.getString("Source of compose panel"));
	}

    public final void actionPerformed(ActionEvent e)
    {
        // Only the timer is handled: its expiry ends the composing state.
        if (e.getSource() == timer)
            stopTimer();
    }

    public final void sendMessage()
    {
        // Takes only the body of the editor's HTML and converts RTF-style font sizes to HTML ones
        // before the message is passed on.
        String html = HtmlUtility.convertRTFFontSizesToHTML(HtmlUtility.getBody(HtmlSourceUtil.getHtml(editor)));
        // Listeners receive the message as status 0 before the editor is cleared.
        fireChange(editor, 0, html);
        stopTimer();
        SoundManager.playSound(SoundManager.sendSound);
        // The caret listener is off while the editor is cleared; otherwise caretUpdate would load
        // the empty document's style into the fields before applyStyleToEditor writes them back.
        editor.removeCaretListener(this);
        clearEditor();

        applyStyleToEditor();
        editor.requestFocus();
        editor.addCaretListener(this);
	}

    private final void showAccessDenied(){
        String msg = errorResourceBundle.getString("You_do_not_have_access_privilege_to_that");
        JOptionPane.showMessageDialog(frame, msg);
    }

	public final void keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
				
		// check ctrl+u
		if(e.isControlDown()){
			//clear style
			if(code == KeyEvent.VK_U)
			{
				// Ctrl+U discards the whole draft and keeps the current style, using the same
				// detach, clear and reapply sequence as sendMessage.
				editor.removeCaretListener(this);
				clearEditor();
				applyStyleToEditor();
				editor.addCaretListener(this);
			}
		}
		else if (code == KeyEvent.VK_ENTER && PreferenceProperties.getSendOnEnter(AppState.getSettings()))
		{
			// ENTER sends when the chat settings say so (ctrl+ENTER inserts a line break)
			e.consume();
			sendMessage();
		}
		else
		{
			//any regular key
			startTimer();
			
			//backspace key - remove style, once the only letter goes
			if(code == KeyEvent.VK_BACK_SPACE && editor.getCaretPosition() == 1 && editor.getDocument().getLength() == 1) {
				editor.removeCaretListener(this);
				clearEditor();
				applyStyleToEditor();
				editor.addCaretListener(this);
			}
		}
	}

	//methods to be ignored
	public final void keyReleased(KeyEvent e) {}
	public final void keyTyped(KeyEvent e) {}

	//////////////////// Listener methods
	
	public final void addChangeListener(ChatEventListener l)
    {
        // A listener already present is not added a second time.
        if(!changeListeners.contains(l))
			changeListeners.add(l);
	}
	
    public final void removeChangeListener(ChatEventListener l)
    {
        if(changeListeners != null)
			changeListeners.remove(l);
	}

	public final void fireChange(Object source, int status, String msg)
    {
		// One event object is shared by all listeners.
		ChatEvent event = new ChatEvent(source, status, msg);
		// fire
		Iterator it = changeListeners.iterator();
		while(it.hasNext())
			((ChatEventListener) it.next()).onChatEvent(event);
	}

	///////////////////////
	final void onMouse(MouseEvent e)
    {
	}
	
	final void onPropertyChange(PropertyChangeEvent evt){
	}

	///////////CaretListener method
	public final void caretUpdate(CaretEvent e)
    {
		// Reads the style at the new caret position into the fields, then reports status 7.
		loadStyleFromEditor();	
		//fire changes
		fireChange(e.getSource(), 7, null);
	}

	// accessors for helper classes
	
	static final void refreshStyle(ChatEditor p){
		p.applyStyleToEditor();
	}
	
	static final void showMenuAt(ChatEditor p, int x, int y)
    {
		p.showContextMenu(x, y);
	}
	
	static final JMenuItem getViewSourceItem(ChatEditor p){
		return p.viewSourceItem;
	}
	
	static final JMenuItem getPrintItem(ChatEditor p){
		return p.printItem;
	}
	
	static final JMenuItem getAttachItem(ChatEditor p){
		return p.attachItem;
	}
}
