package unnamed;

import javax.swing.JTextPane;

/**
 * The details of a message as HTML, whose source AltSourceKeyListener shows; nothing in the
 * client opens it.
 */
final class MessageDetailsView
{
    /**
     * Final, so the same pane is used for the life of the view.
     */
    final JTextPane textPane = new JTextPane();
}
