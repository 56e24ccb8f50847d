package unnamed;

import javax.swing.JTextPane;

/**
 * The compose part of a chat's view: its RoomEditorPanel and that panel's text pane.
 */
class EditorPanel
{
    private final RoomEditorPanel composePanel;

    EditorPanel(RoomEditorPanel composePanel)
    {
        this.composePanel = composePanel;
    }

    final RoomEditorPanel getComposePanel()
    {
        return composePanel;
    }

    final JTextPane getTextPane()
    {
        // Looked up on each call: the compose panel's editor first, then that editor's text pane.
        return composePanel.getEditor().getEditor();
    }
}
