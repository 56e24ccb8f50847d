/*
 * Handles hyperlink events from a JEditorPane. It switches the pane's cursor to a hand on entering
 * a link and back to the default on leaving it. On activation it passes the link's URL string to
 * AppConfig.openBrowser. Events that carry no URL are ignored.
 */
package unnamed;

import java.awt.Component;
import java.awt.Cursor;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public final class HyperlinkHandler implements HyperlinkListener
{
    /** hands the activated link to the application */
    private final void openUrl(Component parent, URL url)
    {
        AppConfig.openBrowser(url.toString());
    }

    public final void hyperlinkUpdate(HyperlinkEvent event)
    {
        URL url = event.getURL();
        if (url == null)
            return;

        // The event source is cast to JEditorPane, so this listener is only meant to be registered
        // on editor panes.
        JEditorPane pane = (JEditorPane) (event.getSource());
        if (event.getEventType() == HyperlinkEvent.EventType.ENTERED)
        {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        else if (event.getEventType() == HyperlinkEvent.EventType.EXITED)
        {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        else if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            System.out.println("activate");
            openUrl(pane, url);
        }
    }
}
