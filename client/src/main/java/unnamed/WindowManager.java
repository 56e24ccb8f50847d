package unnamed;

import javax.swing.JTabbedPane;

/**
 * The chat windows of a TabbedChatFrame, one tab each; the selected one is current.
 */
class WindowManager extends JTabbedPane
{
    /** The selected chat window; null when there is none. */
    final ChatWindow getCurrentWindow()
    {
        // Every tab must be a ChatWindow, or this cast throws ClassCastException.
        return (ChatWindow) getSelectedComponent();
    }
}
