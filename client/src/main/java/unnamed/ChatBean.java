package unnamed;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.Room;
import com.sun.im.desktop.MessengerConferenceListener;
import com.sun.im.service.CollaborationException;

import java.util.Vector;

/**
 * The sample bean's channel to a conference: sends text to the room, and as the room's
 * conference listener tells its SettingsListeners what each member writes (string value)
 * and who comes or goes (boolean value), keyed by the member's id.
 */
public class ChatBean implements MessengerConferenceListener {

    private final Room room;
    /**
     * Listeners are kept in the order they were added. Adding the same listener twice notifies it
     * twice.
     */
    private final Vector listeners = new Vector();

    public ChatBean(Room room) {
        this.room = room;
    }

    public void addListener(SettingsListener l) {
        listeners.addElement(l);
    }

    /** Sends the text (HTML) to the room as a chat message. */
    public void sendMessage(String text) throws ChatException {
        RoomMsg m = new RoomMsg();
        m.setContentType("net/chat");
        m.setTo(new Destination[] { room });
        m.setBody(text);
        try {
            // The message goes through the shared session, not through the room. A failure is
            // rethrown as ChatException with the same message text.
            AppConfig.session.addMsg(m);
        } catch (CollaborationException e) {
            throw new ChatException(e.getMessage());
        }
    }

    public void onTextMessageAdded(String uid, String text) {
        // Listeners are called directly, on the thread that delivers the conference event.
        for (int i = 0; i < listeners.size(); i++)
            ((SettingsListener) listeners.elementAt(i)).notifyStringValue(uid, text);
    }

    public void onEvent(String uid, boolean online) {
        for (int i = 0; i < listeners.size(); i++)
            ((SettingsListener) listeners.elementAt(i)).notifyBooleanValue(uid, online);
    }
}
