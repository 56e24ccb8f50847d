package unnamed;

import com.sun.im.desktop.MessengerAppContext;

/**
 * The sample beans' view of the application context: it passes each call to the context
 * the client bound (MessengerAppContext.getAppContext).
 */
public class AppContext {

    /** The logged-in user's id. */
    public String getCurrentUser() {
        // The bound context is looked up on every call, so a context bound later is still used.
        return MessengerAppContext.getAppContext().getUserId();
    }

    public String getDisplayName(String uid) {
        return MessengerAppContext.getAppContext().getDisplayName(uid);
    }

    public void showURL(String url, String target) {
        MessengerAppContext.getAppContext().showURL(url, target);
    }
}
