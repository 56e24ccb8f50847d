package unnamed;

import com.meltatra.im.net.Message;

import java.awt.Frame;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * The scrolling view of a received message's body in its editor pane. renderMessage puts a
 * message into a pane: the page of a URL message, else its text (MessageContent), as HTML or
 * as plain text; with links, a link the user activates opens in the browser.
 */
public class ContentView extends JScrollPane
{
    /** The message the last opened alert shows. */
    static Message currentMessage;

    private Frame owner;

    /** The scroll bar policies, as JScrollPane takes them. */
    public ContentView(int verticalPolicy, int horizontalPolicy)
    {
        super(verticalPolicy, horizontalPolicy);
    }

    public final void setEditor(JEditorPane editor)
    {
        setViewportView(editor);
    }

    /** The frame the view is shown in. */
    public final void setOwner(Frame owner)
    {
        this.owner = owner;
    }

    /**
     * Both URL content types load a page, and html applies only to other messages.
     */
    static final void renderMessage(JEditorPane pane, Message message, boolean html, boolean links)
    {
        String type = message.getContentType();
        if (type.equals("net/url") || type.equals("net/urlex"))
            PageLoader.setPageFromString(pane, MessageContent.getMessageText(message));
        else
        {
            pane.setContentType(html ? "text/html" : "text/plain");
            pane.setText(MessageContent.getMessageText(message));
            // Moves the caret to the start so the view opens at the top of the text rather than
            // the end.
            pane.setCaretPosition(0);
        }
        if (links)
            pane.addHyperlinkListener(new HyperlinkHandler());
    }
}
