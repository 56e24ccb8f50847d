package unnamed;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.sun.im.service.CollaborationException;

import java.util.Vector;

/**
 * The client's outbox: sends composed messages through the session's connection
 * (AppConfig.session) and tells the sender that a received message was read. deliverTo
 * addresses a message to the chosen recipients (Destinations, such as the users' iIMQueues)
 * and deliver sends it; post hands the sending to the task queue (MessageDispatchRunnable),
 * off the event thread. A refused or failed send is logged.
 */
public final class MessageStore {

    public static void deliverTo(Vector recipients, Message m) {
        // Every element must be a Destination; an empty Vector adds no recipients.
        for (int i = 0; i < recipients.size(); i++)
            m.addTo((Destination) recipients.elementAt(i));
    }

    public static void deliver(Message m) {
        try {
            // A CollaborationException is only logged with the message id and is not rethrown, so
            // the caller cannot tell that the send failed.
            AppConfig.session.addMsg(m);
        } catch (CollaborationException e) {
            AppConfig.log("MessageStore.deliver " + m.getMsgid() + ": " + e.getMessage());
        }
    }

    public static void post(QueueMsg m) {
        // Returns at once; the send happens when the task queue runs the runnable.
        AppConfig.taskQueue.addRunnable(new MessageDispatchRunnable(m));
    }

    /** The sender hears of it once; later calls for the same message do nothing. */
    public static void markRead(Message m) {
        if (m.isMarkedRead())
            return;
        // The message is marked locally before the server call, so a failed call is not retried by
        // a later markRead.
        m.markRead();
        try {
            AppConfig.session.markRead(m);
        } catch (CollaborationException e) {
            AppConfig.log("MessageStore.markRead " + m.getMsgid() + ": " + e.getMessage());
        }
    }
}
