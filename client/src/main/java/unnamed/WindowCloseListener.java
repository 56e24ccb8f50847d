/*
 * Passes window-closing events to one ChatPanel.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter
{
    // Fields
    private final ChatPanel dialog;

    // Constructors
   WindowCloseListener(ChatPanel chatPanel)
    {
        dialog = chatPanel;
    }

    // Methods
    public final void windowClosing(WindowEvent e)
    {
        // Events from any other window are ignored.
        if (e.getSource() == dialog)
        {
            dialog.handleWindowClosing(e);
        }
    }
}
