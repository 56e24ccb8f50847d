package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Dismisses a popup window when it is clicked.
 */
class MouseHandler extends MouseAdapter
{
    private final PopupWindow window;

    /** The second argument is not used. */
    MouseHandler(PopupWindow window, Object unused)
    {
        this.window = window;
    }

    public final void mouseClicked(MouseEvent e)
    {
        // Any click, with any button or click count, dismisses the window.
        window.dismiss();
    }
}
