package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing a message's status window closes it as its Close button does (StatusPanel.close).
 */
final class StatusWindowCloseListener extends WindowAdapter
{
    private final StatusPanel owner;

    StatusWindowCloseListener(StatusPanel owner)
    {
        this.owner = owner;
    }

    public final void windowClosing(WindowEvent e)
    {
        owner.close();
    }
}
