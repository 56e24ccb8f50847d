package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * The panel of a chat window holding the chat's view (transcript, participants, compose panel).
 */
class ChatViewPanel extends JPanel
{
    private EditorPanel editorPanel;

    ChatViewPanel(Component view, RoomEditorPanel composePanel)
    {
        super(new BorderLayout());
        add(view, BorderLayout.CENTER);
        // The editor panel wraps the compose panel but is not added here; callers reach it through
        // getEditorPanel.
        editorPanel = new EditorPanel(composePanel);
    }

    final EditorPanel getEditorPanel()
    {
        return editorPanel;
    }
}
