/*
 * Delivers one message on whatever thread runs it: first to an explicit recipient list if one was
 * given, then through MessageStore.deliver every time.
 */
package unnamed;

import com.meltatra.im.net.Message;

import java.util.Vector;

class MessageDispatchRunnable
implements Runnable
{
    // Fields
    private Message message;
    private Vector recipients;

    // Constructors
    public MessageDispatchRunnable(Message message, Vector recipients)
    {
        this.message = message;
        this.recipients = recipients;
    }

    public MessageDispatchRunnable(Message message)
    {
        this.message = message;
    }

    // Methods
    public final void run()
    {
        // With the one-argument constructor recipients stays null, so only the general delivery
        // runs.
        if (recipients != null)
            MessageStore.deliverTo(recipients, message);
        MessageStore.deliver(message);
    }
}
