package unnamed;

import com.meltatra.im.util.HtmlUtility;
import com.meltatra.im.util.SafeResourceBundle;

import java.text.MessageFormat;

import javax.swing.SwingUtilities;

/**
 * Writes into a room's transcript who joined and who left (on the event thread).
 */
final class Announcer {

    private static SafeResourceBundle resources = Resources.chatBundle;

    private final MessagePanel transcript;

    Announcer(MessagePanel transcript) {
        this.transcript = transcript;
    }

    void userJoined(String name) {
        announce("ChatSession_joined", name);
    }

    void userLeft(String name) {
        announce("ChatSession_left", name);
    }

    /** Called from the task queue: the shown transcript is written on the Swing thread. */
    private void announce(String key, String name) {
        // The name is HTML-escaped before MessageFormat puts it in {0}, so markup in a user name
        // is shown as text.
        final String text = MessageFormat.format(resources.getString(key), new Object[] { HtmlUtility.escape(name) });
        // The text is formatted on the calling thread; only appending to the transcript is
        // deferred to the Swing thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                transcript.appendMessage(false, text, null);
            }
        });
    }
}
