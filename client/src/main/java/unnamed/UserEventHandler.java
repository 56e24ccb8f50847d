package unnamed;

import com.meltatra.im.net.UserEvent;

/**
 * Takes a presence change the server sent (a UserEvent), on the event thread (UserEventTask).
 */
interface UserEventHandler {

    /**
     * This is called on the event thread, so implementations may update Swing components directly.
     */
    void handleUserEvent(UserEvent event);
}
