/*
 * Shows a chat transcript as read-only HTML in a scrolling editor pane. appendMessage either
 * renders a message at once or, while the deferring flag is set, queues it in three parallel
 * vectors. flushPending later renders those in arrival order and empties them. renderMessage wraps
 * each message in a styled header with sender and time, runs emoticon, link and font fixes over
 * the body, appends it and scrolls to the end. Static package-level accessors let helper classes
 * reach the menu items, the editor, the frame, the locks and the deferral switch, and the context
 * menu is built on first use.
 */
package unnamed;

import com.meltatra.im.util.HtmlUtility;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTML;

public class MessagePanel extends JPanel implements TranscriptView {

    private boolean showTimestamps = true;
    static SafeResourceBundle resourceBundle;
    static SafeResourceBundle brandBundle = null;
    private ChatTranscriptMenuHandler actionHandler = new ChatTranscriptMenuHandler(this);
    private EditorMouseListener mouseHandler = new EditorMouseListener(this);
    /**
     * Registered MessagePanelListeners in the order they were added, without duplicates.
     */
    private LinkedList listeners = new LinkedList();
    private PopupMenu popupMenu;
    private JMenuItem viewSourceItem, printItem, saveItem;
    private JFrame frame;

    static {
        resourceBundle = Resources.bundle;
        // brandBundle stays null if the brand bundle can't be created, because that exception is
        // ignored.
        try {
            brandBundle =
                    new SafeResourceBundle("com.sun.im.desktop.brand.brand");
        } catch (Exception ex) {
        }
    }
    /**
     * Installed as the pane's editor kit in initView, so clear and insertHtml work through its
     * documents and reader.
     */
    HtmlKit editorKit = new HtmlKit();
    private Object pendingLock = new Object();
    private boolean deferring = false;
    /**
     * Parallel queues for deferred messages: entry i in each vector holds the flag, the text and
     * the sender of the same message.
     */
    private Vector pendingFlags = new Vector();
    private Vector pendingMessages = new Vector(), pendingNames = new Vector();
    /**
     * Held while a message is queued or rendered, so queueing and immediate rendering don't
     * interleave.
     */
    private Object queueLock = new Object();

    public MessagePanel(JFrame frame) {
        this.frame = frame;
        initView();
    }
    private HyperlinkHandler hyperlinkHandler;
    private Hashtable extras = null;
    private JScrollPane scrollPane;
    private JEditorPane editorPane;
    private JPanel container;

    private final void initView() {
        scrollPane = new JScrollPane();
        editorPane = new JEditorPane();
        container = new JPanel();
        this.setLayout(new BorderLayout(0, 0));

        this.setSize(400, 250);
        scrollPane.setAutoscrolls(true);
        scrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setOpaque(true);
        scrollPane.getVerticalScrollBar().addMouseListener(new ScrollbarMouseListener(this));
        this.add("Center", scrollPane);
        editorPane.setContentType("text/html");
        editorPane.setEditable(false);
        scrollPane.setViewportView(editorPane);
       
        // Runs after setContentType, so HtmlKit replaces the kit that was chosen for text/html.
        editorPane.setEditorKit(editorKit);
        editorPane.addMouseListener(mouseHandler);
        editorPane.addFocusListener(new FocusRefresher(this));
        hyperlinkHandler = new HyperlinkHandler();
        editorPane.addHyperlinkListener(hyperlinkHandler);
        ComponentUtil.disableFocusTraversal(scrollPane);
        ComponentUtil.disableFocusTraversal(editorPane);
    }

    /**
     * All three items report to the same actionHandler.
     */
    private final void createMenuItems() {
        popupMenu = new PopupMenu();
        viewSourceItem = new JMenuItem(resourceBundle.getString("View_Source"));
        printItem = new JMenuItem(resourceBundle.getString("Print"));
        saveItem = new JMenuItem(resourceBundle.getString("Save"));

        viewSourceItem.addActionListener(actionHandler);
        printItem.addActionListener(actionHandler);
        saveItem.addActionListener(actionHandler);
    }

    public final void requestEditorFocus() {
        editorPane.requestFocus();
    }

    private final void showPopup(int x, int y) {
        // The menu and its items are built and added only on the first call, then reused.
        if (popupMenu == null) {
            createMenuItems();
            popupMenu.add(viewSourceItem);
            popupMenu.add(printItem);
            popupMenu.add(saveItem);
        }

        popupMenu.show(editorPane, new Point(x, y));
    }

    public final void onShown() {
    }

    public final String getHtml() {
        return HtmlSourceUtil.getSource(editorPane);
    }

    public final void setShowTimestamps(boolean show) {
        showTimestamps = show;
    }

    public final boolean isShowTimestamps() {
        return showTimestamps;
    }

    public final JEditorPane getEditorPane() {
        return editorPane;
    }

    /**
     * Gives twelve-hour time with no AM or PM and no padding on the hour. 13:05:09 gives 1:05:09,
     * 12 stays 12, and hour 0 gives 0. Minutes and seconds are padded to two digits.
     */
    public final String getTimestamp() {
        Calendar calendar = Calendar.getInstance();
        StringBuffer buffer = new StringBuffer();
        if (calendar.get(Calendar.HOUR_OF_DAY) > 12) {
            buffer.append(calendar.get(Calendar.HOUR_OF_DAY) - 12);
        } else {
            buffer.append(calendar.get(Calendar.HOUR_OF_DAY));
        }
        buffer.append(":");
        if (calendar.get(Calendar.MINUTE) < 10) {
            buffer.append("0");
        }
        buffer.append(calendar.get(Calendar.MINUTE));
        buffer.append(":");
        if (calendar.get(Calendar.SECOND) < 10) {
            buffer.append("0");
        }
        buffer.append(calendar.get(Calendar.SECOND));
        return buffer.toString();
    }

    private final String formatHeader(String name, String timestamp) {
        StringBuffer buffer = new StringBuffer();

        return buffer.toString();
    }

    /**
     * With a null sender the message gets the anonymous header style and no name.
     */
    public final void addMessage(String message) {
        appendMessage(false, message, null);
    }

    /**
     * Renders the queued entries in arrival order, then empties all three queues. It takes no lock
     * itself.
     */
    private final void flushPending() {
        for (int i = 0; i < pendingMessages.size(); i++) {
            renderMessage(((Boolean) pendingFlags.get(i)).booleanValue(),
                    (String) pendingMessages.get(i), (String) pendingNames.get(i));
        }

        pendingFlags.removeAllElements();
        pendingMessages.removeAllElements();
        pendingNames.removeAllElements();

    }

    public final synchronized void appendMessage(
            final boolean isCurrentUser, final String message,
            final String senderName) {

        // queue messages while display is deferred
        synchronized (queueLock) {
            // While deferring is set, the message is only stored, and it appears once
            // flushDeferred runs.
            if (deferring) {
                pendingFlags.add(new Boolean(isCurrentUser));
                pendingMessages.add(message);
                pendingNames.add(senderName);
                return;
            }
            renderMessage(isCurrentUser, message, senderName);
        }
    }

    private final void renderMessage(
            boolean isCurrentUser, String message,
            String senderName) {
        StringBuffer buffer = new StringBuffer();
        // The header opens with <p><font style='...'>, taking the style text from the brand bundle
        // by kind of sender: anonymous, current user or other user.
        buffer.append('<').append(HTML.Tag.P).append('>');
        buffer.append('<').append(HTML.Tag.FONT).append(' ').append(HTML.Attribute.STYLE).append('=').append('\'');
        if (senderName == null) {
            buffer.append(brandBundle.getString("message.header.style.anonymous-user"));

        } else if (isCurrentUser) {
            buffer.append(brandBundle.getString("message.header.style.current-user"));
        } else {
            buffer.append(brandBundle.getString("message.header.style.other-user"));
        }
        buffer.append('\'').append('>');
        // The sender name is escaped, while the body is treated as HTML.
        if (senderName != null) {
            buffer.append(HtmlUtility.escape(senderName));
            buffer.append(" ");
        }
        if (showTimestamps) {
            buffer.append(getTimestamp());
            buffer.append(" ");
        }
        buffer.append('<').append('/').append(HTML.Tag.FONT).append('>');

        // handle links, smileys

        message = HtmlUtility.fixFontSizes(
                HtmlUtility.convertLinks(EmoticonsManager.replaceEmoticons(message)));

        // Emoticons are replaced first, then links converted, then font sizes fixed. The body's
        // first paragraph goes inside the header paragraph and the rest follows its closing tag.
        // If there is no split, the whole body goes inside, so Bob saying hi gives <p><font
        // ...>Bob 1:05:09 </font>hi</p>.
        String[] parts = HtmlUtility.splitFirstParagraph(message, HTML.Tag.P);

        if (parts == null)
            buffer.append(message);
        else
            buffer.append(parts[0]);

        buffer.append('<').append('/').append(HTML.Tag.P).append('>');

        if (parts != null && parts[1] != null && parts[1].length() > 0)
            buffer.append(parts[1]);

        AppConfig.log("doDisplayMessage: " + buffer.toString());

        // Append errors are only printed, and the pane is still repainted and scrolled.
        try {
            HtmlSourceUtil.appendHtml(buffer.toString(), editorPane);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // flush graphics
        editorPane.update(getGraphics());
        scrollToBottom();

    }

    public final void clear() {
        // Swaps in a fresh empty document from the editor kit, which drops the whole transcript.
        editorPane.setDocument(editorPane.getEditorKit().createDefaultDocument());
    }

    /**
     * A collapsed selection at the last character moves the caret there. A document shorter than
     * 65 characters puts the caret at the start instead.
     */
    public final void scrollToBottom() {
        int length = editorPane.getDocument().getLength();
        if (length < 65) {
            editorPane.select(0, 0);
        } else {
            editorPane.select(length - 1, length - 1);
        }
    }

    public final void printContent() {
        // A transcript made without a frame (ChatSession's) prints without a page header.
        MessageActions.print(frame, frame == null ? null : frame.getTitle(), editorPane);
    }

    public final void viewSource() {
        HtmlSourceUtil.showSource(
                HtmlSourceUtil.getSource(editorPane), "Source");
    }

    public final void saveToFile() {
        File file = null;
        try {
            // If the chooser throws or returns null, file stays null and the open-error message is
            // shown.
            file = FileChooser.chooseSaveFile(frame, null, ".html", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (file == null) {
            JOptionPane.showMessageDialog(frame,
                    resourceBundle.getString("error_opening_file"));
            return;
        }
        try {
            // Writes the editor's current HTML source, and any failure while writing shows the
            // write-error message.
            PrintWriter out = new PrintWriter(new FileWriter(file));
            out.print(HtmlSourceUtil.getSource(editorPane));
            out.close();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(frame,
                    resourceBundle.getString("error_writing_to_file"));
        }
    }

    public final void insertHtml(int position, String html) {
        // Parses the HTML through the pane's editor kit into the current document at position.
        // Parse errors are printed and then dropped.
        try {
            BufferedReader reader =
                    new BufferedReader(new StringReader(html));
            editorPane.getEditorKit().read(
                    reader, editorPane.getDocument(), position);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
        }
    }

    public final void copySelection() {
        editorPane.copy();
    }

// listener registry methods

    public final void addListener(MessagePanelListener listener) {
        // Duplicates are found with equals and ignored.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeListener(MessagePanelListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Fires an event to all listeners.
     */
    public final void notifyListeners(Object source, int id) {
        // All listeners share one event object and are called in registration order on the
        // caller's thread.
        TypedEvent event = new TypedEvent(source, id);
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            ((MessagePanelListener) iterator.next()).onChatEvent(event);
        }
    }

    // accessors for helper classes

    static final JMenuItem viewSourceItemOf(MessagePanel p) {
        return p.viewSourceItem;
    }

    static final JMenuItem printItemOf(MessagePanel p) {
        return p.printItem;
    }

    static final JMenuItem saveItemOf(MessagePanel p) {
        return p.saveItem;
    }

    static final JEditorPane editorOf(MessagePanel p) {
        return p.editorPane;
    }

    static final JFrame frameOf(MessagePanel p) {
        return p.frame;
    }

    static final Object pendingLockOf(MessagePanel p) {
        return p.pendingLock;
    }

    static final Object queueLockOf(MessagePanel p) {
        return p.queueLock;
    }

    /**
     * Only flips the flag. Queued messages are rendered only when flushDeferred runs.
     */
    static final void setDeferred(MessagePanel p, boolean deferring) {
        p.deferring = deferring;
    }

    static final void flushDeferred(MessagePanel p) {
        p.flushPending();
    }

    static final void showPopupAt(MessagePanel p, int x, int y) {
        p.showPopup(x, y);
    }
}
