package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Puts the compose panel's stored style back on its editor when the editor gains focus.
 */
class EditorFocusListener extends FocusAdapter
{
    private final ChatEditor owner;

    EditorFocusListener(ChatEditor owner)
    {
        this.owner = owner;
    }

    public final void focusGained(FocusEvent e)
    {
        // Runs on every focus gain, including when focus comes back from another window.
        ChatEditor.refreshStyle(owner);
    }
}
