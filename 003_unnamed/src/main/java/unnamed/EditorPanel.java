package unnamed;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTextPane;

/**
 * The compose part of a chat's view: the RoomEditorPanel found in it and its text pane.
 */
class EditorPanel
{
    private final Container view;

    EditorPanel(Container view)
    {
        this.view = view;
    }

    /** The view's compose panel; null when it has none. */
    final RoomEditorPanel getComposePanel()
    {
        return find(view);
    }

    /** The compose text pane; null when the view has no compose panel. */
    final JTextPane getTextPane()
    {
        RoomEditorPanel panel = getComposePanel();
        return panel == null ? null : panel.getEditor().getEditor();
    }

    private static RoomEditorPanel find(Container c)
    {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof RoomEditorPanel)
                return (RoomEditorPanel) children[i];
            if (children[i] instanceof Container)
            {
                RoomEditorPanel found = find((Container) children[i]);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
