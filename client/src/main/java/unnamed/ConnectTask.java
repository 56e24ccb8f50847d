/*
 * Runs one login attempt away from the caller's thread. It copies the SSL checkbox into the shared
 * client state, disables the dialog's fields and connects. On success it closes the dialog; on
 * failure it shows the returned error text and re-enables the fields so the user can try again.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

class ConnectTask implements Runnable
{
    
    private final LoginDialog dialog;
    private Component parent = null;
    
    
    public ConnectTask(LoginDialog dialog, JFrame frame){
        
        this.dialog = dialog;
        parent = frame;
        
    }
    
    
    public final void run(){
        
        ClientState.debug(new StringBuffer().append("LoginDialog.ConnectRunnable.run(): Thread ").append(Thread.currentThread().getName()).append(" starting").toString());
        // Read before connect() so that the attempt uses the box's current setting.
        ClientState.useSsl = dialog.useSslBox.isSelected();
        LoginDialog.setFieldsEnabledOf(dialog, false);
        // a null result means the connection succeeded, otherwise it is the error text
        String s = dialog.connect();
        
        // The fields stay disabled on success, because the dialog is closed.
        if(s == null)
            
            dialog.closeDialog(false);
        
        else{
            
            JOptionPane.showMessageDialog(parent, s);
            LoginDialog.setFieldsEnabledOf(dialog, true);
            
        }
        
        ClientState.debug(new StringBuffer().append("LoginDialog.ConnectRunnable.run(): Thread ").append(Thread.currentThread().getName()).append(" terminating").toString());
        
    }
    
}
