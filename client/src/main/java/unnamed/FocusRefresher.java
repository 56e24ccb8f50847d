package unnamed;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Tells the transcript's listeners when its pane gains (type 1) or loses (type 2) the focus.
 */
class FocusRefresher implements FocusListener
{
    private final MessagePanel owner;

    FocusRefresher(MessagePanel owner)
    {
        this.owner = owner;
    }

    public final void focusGained(FocusEvent e)
    {
        // The component that fired the event is passed on, so listeners can tell which pane gained
        // the focus.
        owner.notifyListeners(e.getSource(), TypedEvent.FOCUS_GAINED);
    }

    public final void focusLost(FocusEvent e)
    {
        owner.notifyListeners(e.getSource(), TypedEvent.FOCUS_LOST);
    }
}
