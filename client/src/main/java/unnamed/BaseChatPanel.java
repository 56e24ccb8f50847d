package unnamed;

import javax.swing.JPanel;

/**
 * The panel a chat's compose editor (ChatEditor) is built on.
 */
public class BaseChatPanel extends JPanel
{
}
