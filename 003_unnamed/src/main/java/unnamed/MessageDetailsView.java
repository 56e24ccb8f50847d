package unnamed;

import javax.swing.JTextPane;

/**
 * The details of a message as HTML; Alt+S on them shows their source
 * (AltSourceKeyListener).
 */
final class MessageDetailsView
{
    final JTextPane textPane = new JTextPane();

    {
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        textPane.addKeyListener(new AltSourceKeyListener(this));
    }
}
