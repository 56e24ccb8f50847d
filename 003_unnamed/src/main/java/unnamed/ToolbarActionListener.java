package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes toolbar clicks by comparing the event source with the host panel's own buttons by
 * identity.
 */
class ToolbarActionListener implements ActionListener
{
    private final StatusPanel host;
    
    ToolbarActionListener(StatusPanel caller)
    {
        host = caller;
    }
    
    public final void actionPerformed(ActionEvent event)
    {
        Object obj = event.getSource();
        // Sources other than the help or close button are ignored.
        if(obj == host.helpButton) 
        {
            HelpLauncher.showHelp("statusalert");
        } else 
        {
            if(obj == host.closeButton) 
            {
                host.close();
            }
        }
    }
}
