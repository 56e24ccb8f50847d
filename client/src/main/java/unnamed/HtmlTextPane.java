package unnamed;

import javax.swing.JTextPane;

/**
 * The compose pane; its owner gives it the text/html content type and an HtmlKit.
 */
public class HtmlTextPane extends JTextPane
{
}
