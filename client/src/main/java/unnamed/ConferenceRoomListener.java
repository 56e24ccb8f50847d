/*
 * A room listener that passes room messages and user status changes to the conference listeners
 * held by a ChatSession. A "net/chat" message has a String body. A "net/chatex" message has an
 * array body whose first element is the text. Messages of any other type are not forwarded. In
 * status changes, a user counts as online only when the status is exactly "on". The roomStarted
 * and messageDeleted callbacks do nothing.
 */
package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.RoomListener;
import com.meltatra.im.net.RoomUserEvent;
import com.sun.im.desktop.MessengerConferenceListener;

import java.util.Iterator;

class ConferenceRoomListener
    implements RoomListener
{
    private final ChatSession room;

    ConferenceRoomListener(ChatSession session)
    {
        room = session;
    }

    public final void messageAdded(MessageEvent event)
    {
        // Returns early when there are no listeners, so the message is not unpacked for nobody.
        if(ChatSession.getConferenceListeners(room) == null || ChatSession.getConferenceListeners(room).isEmpty())
            return;
        Message message = event.getMsg();
        String contentType = message.getContentType();
        String text = null;
        if(contentType.equals("net/chat"))
            text = (String)message.getBody();
        else
        if(contentType.equals("net/chatex"))
            text = (String)((Object[])message.getBody())[0];
        String uid = message.getFrom().getUID();
        MessengerConferenceListener listener;
        if(text != null)
        {
            // The loop header fetches each listener and then calls onTextMessageAdded on it, so
            // every listener gets the sender UID and the text.
            for(Iterator iterator = ChatSession.getConferenceListeners(room).iterator();iterator.hasNext(); listener.onTextMessageAdded(uid, text))
                listener = (MessengerConferenceListener)iterator.next();

        }
    }

    public final void roomStarted()
    {
    }

    public final void messageDeleted(MessageEvent event)
    {
    }

    public final void roomUserStatusChange(RoomUserEvent event)
    {
        if(ChatSession.getConferenceListeners(room) == null || ChatSession.getConferenceListeners(room).isEmpty())
            return;
        boolean online = true;
        // Any status other than "on" is reported as offline.
        if(!event.getStatus().equals("on"))
            online = false;
        String uid = event.getUID();
        MessengerConferenceListener listener;
        for(Iterator iterator = ChatSession.getConferenceListeners(room).iterator();iterator.hasNext(); listener.onEvent(uid, online))
            listener = (MessengerConferenceListener)iterator.next();

    }
}
