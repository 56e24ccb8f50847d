package unnamed;

import javax.swing.JPanel;

/**
 * The panel a chat's compose editor (ChatPanel2) is built on.
 */
public class BaseChatPanel extends JPanel
{
}
