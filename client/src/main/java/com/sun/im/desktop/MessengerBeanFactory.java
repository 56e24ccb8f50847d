package com.sun.im.desktop;

/**
 * Base of a plug-in (bean) factory. getLocations tells with the MBEAN_LOCATION_* bits where
 * the client places the bean; for each container there it asks for an event listener.
 */
public abstract class MessengerBeanFactory {

    /**
     * Each location is its own power of two, so they combine by OR: a bean for chats and
     * conferences returns CHAT | CONFERENCE, 8 + 16 = 24.
     */
    public static final int MBEAN_LOCATION_COMMUNICATOR = 1;
    public static final int MBEAN_LOCATION_COMM_TAB_CONTACTS = 2;
    public static final int MBEAN_LOCATION_COMM_TAB_CONFS = 4;
    public static final int MBEAN_LOCATION_CHAT = 8;
    public static final int MBEAN_LOCATION_CONFERENCE = 16;
    public static final int MBEAN_LOCATION_RECEIVE_ALERT = 32;
    public static final int MBEAN_LOCATION_COMPOSE_ALERT = 64;
    public static final int MBEAN_LOCATION_RECEIVE_POLL = 128;
    public static final int MBEAN_LOCATION_COMPOSE_POLL = 256;

    /** Called once after all beans are loaded. */
    public void init() {
    }

    /** Called when the client closes its beans. */
    public void close() {
    }

    /** The OR of the MBEAN_LOCATION_* bits where this bean goes. */
    public abstract int getLocations();

    /** The listener for the bean's element in the container, or null for none. */
    public abstract MessengerEventListener getEventListener(MessengerContainer container);

    public abstract void removeEventListener(MessengerEventListener listener);

    /** The bean's settings panel, or null when it has none. */
    public MessengerPreferencesPanel getPreferencesPanel() {
        return null;
    }
}
