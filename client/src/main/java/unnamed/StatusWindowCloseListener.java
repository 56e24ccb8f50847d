package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing a message's status window closes it as its Close button does (MessageStatusWindow.close).
 */
final class StatusWindowCloseListener extends WindowAdapter
{
    private final MessageStatusWindow owner;

    StatusWindowCloseListener(MessageStatusWindow owner)
    {
        this.owner = owner;
    }

    public final void windowClosing(WindowEvent e)
    {
        // This runs before the frame's default close operation is applied.
        owner.close();
    }
}
