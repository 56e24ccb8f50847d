package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes the Close and Help clicks of a message's status window by comparing the event source
 * with the window's own buttons by identity.
 */
class StatusButtonListener implements ActionListener
{
    private final MessageStatusWindow host;
    
    /**
     * Register one instance on both buttons. It keeps the window and reads the buttons again on
     * every click.
     */
    StatusButtonListener(MessageStatusWindow caller)
    {
        host = caller;
    }
    
    public final void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        // Sources other than the help or close button are ignored.
        if(source == host.helpButton) 
        {
            // Only opens the help topic; the status window stays open.
            HelpLauncher.showHelp("statusalert");
        } else 
        {
            if(source == host.closeButton) 
            {
                host.close();
            }
        }
    }
}
