package unnamed;

import com.meltatra.im.util.HtmlUtility;
import com.meltatra.im.util.SafeResourceBundle;

import java.text.MessageFormat;

/**
 * Writes into a room's transcript who joined and who left.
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

    private void announce(String key, String name) {
        transcript.appendMessage(false,
                MessageFormat.format(resources.getString(key), new Object[] { HtmlUtility.escape(name) }), null);
    }
}
