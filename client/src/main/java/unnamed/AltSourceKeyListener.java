/*
 * A key listener for a message details view: Alt+S opens a dialog with the HTML source of the
 * owner's text pane, and all other keys are ignored.
 */
package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AltSourceKeyListener extends KeyAdapter
{
    private final MessageDetailsView owner;

    AltSourceKeyListener(MessageDetailsView owner)
    {
        this.owner = owner;
    }

    public final void keyPressed(KeyEvent e)
    {
        int code = e.getKeyCode();

        if(e.isAltDown())
        {
            if(code == KeyEvent.VK_S) //alt + s
            {
                HtmlSourceUtil.showSource(HtmlSourceUtil.getHtml(owner.textPane)
                        , "Message details HTML source");
            }
        }
    }
}
