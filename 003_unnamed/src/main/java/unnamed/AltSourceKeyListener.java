package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Alt+S opens a dialog with the HTML source of the message details pane.
 */
class AltSourceKeyListener extends KeyAdapter
{
    private final MessageDetailsView owner;

    AltSourceKeyListener(MessageDetailsView full)
    {
        owner = full;
    }

    public final void keyPressed(KeyEvent keyevent)
    {
        Object obj = keyevent.getSource();
        int i = keyevent.getKeyCode();

        if(keyevent.isAltDown())
        {
            if(i == KeyEvent.VK_S) //alt + s
            {
                HtmlSourceUtil.showSource(HtmlSourceUtil.getHtml(owner.textPane)
                        , "Message details HTML source");
            }
        }
    }
}
