package com.sun.im.desktop;

import com.sun.im.desktop.util.MNamingContext;

/**
 * What a plug-in (bean) sees of the running client: the user, properties and preferences,
 * display names, URLs, message listeners and alerts. The client binds its context under
 * "mbean.appcontext" in MNamingContext.
 */
public abstract class MessengerAppContext {

    /** The context the client bound, or null before it did. */
    public static MessengerAppContext getAppContext() {
        // Anything bound under this name must be a MessengerAppContext, or the cast throws
        // ClassCastException.
        return (MessengerAppContext) MNamingContext.lookup("mbean.appcontext");
    }

    public abstract String getUserId();

    public abstract String getProperty(String key);

    public abstract String getDisplayName(String uid);

    /** Shows the URL in a browser; target names the browser window. */
    public abstract void showURL(String url, String target);

    public abstract void setUserPreference(String appId, String key, String value);

    public abstract String getUserPreference(String appId, String key, String defaultValue);

    /** Registers the listener for messages of one content type. */
    public abstract void addMessageListener(String messageType, MessengerMessageListener l);

    /** Registers the listener for messages of every content type. */
    public abstract void addMessageListener(MessengerMessageListener l);

    public abstract void displayAlert(String from, String subject, String body);
}
