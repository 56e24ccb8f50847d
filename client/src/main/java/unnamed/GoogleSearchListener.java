package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The Google bean's action in a chat: searches the web for the text selected in the chat,
 * shown through the application context's showURL.
 */
class GoogleSearchListener implements ActionListener {

    static final String SEARCH_URL = "http://www.google.com/search?q=";

    private final GoogleProvider host;
    private final ChatActionRequest request;

    GoogleSearchListener(GoogleProvider host, ChatActionRequest request) {
        this.host = host;
        this.request = request;
    }

    /** With nothing selected there is nothing to search for. */
    public void actionPerformed(ActionEvent e) {
        String text = request.getSelectedText();
        if (text == null || text.trim().length() == 0)
            return;
        try {
            // The trimmed text is form-encoded as UTF-8, so "a b&c" is sent as "a+b%26c".
            host.appContext.showURL(SEARCH_URL + URLEncoder.encode(text.trim(), "UTF-8"), "_blank");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform supports UTF-8, so this is not reached in practice.
            ex.printStackTrace();
        }
    }
}
