package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * One chat window (a tab of a TabbedChatFrame): the chat's view in its ChatViewPanel.
 */
class ChatWindow extends JPanel
{
    private ChatViewPanel chatPanel;

    ChatWindow(Component view, RoomEditorPanel composePanel)
    {
        super(new BorderLayout());
        // The view and compose panel are handed on unchanged to the ChatViewPanel, which fills the
        // whole window.
        chatPanel = new ChatViewPanel(view, composePanel);
        add(chatPanel, BorderLayout.CENTER);
    }

    final ChatViewPanel getChatPanel()
    {
        return chatPanel;
    }
}
