/*
 * Background thread run by the communicator that owns it. It reads the idle timeout from the
 * current preferences on each pass. While that timeout is zero, it only sleeps and re-checks. It
 * shares the owner's stop flag and status code with other code, so each status change first
 * re-checks both.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.jni.JNILink;
import com.meltatra.im.net.UserStatus;

/**
 * Loop that moves the owner between online (UserStatus.STATUS_ON) and idle (STATUS_IDLE),
 * following native idle and activity checks. It ends when the owner is stopped or a native check
 * returns false.
 */
class IdleChecker extends Thread {
    
    private final Communicator owner;
    
    
    IdleChecker(Communicator owner){
        
        this.owner = owner;
        
    }
    
    
    public final void run(){
        
        ClientState.debug("Started idleCheckThread");
        // The stop flag is read only at the top of each pass and before each status change, so a
        // stop takes effect at the next of those points.
        while(!Communicator.isStopped(owner)){
            
            // idle detection is switched off; poll again later
            if(Preferences.getIdleTimeout(PreferenceStore.getCurrent()) == 0){
                
                // Two minutes between checks while idle detection is off; any exception from
                // sleep, including an interrupt, is ignored.
                try{
                    
                    sleep(1000 * 60 * 2);
                    
                }catch(Throwable t){                    
                }
                
                // Goes back through the loop condition, so a stop request ends the thread within
                // one sleep period.
                continue;
            }
            
            ClientState.debug(new StringBuffer().append("STATUS BEFORE isIdle: ").append(owner.getStatusText()).toString());
            ClientState.debug(new StringBuffer().append("\n******************  CHECK IDLE: ").append(60 * Preferences.getIdleTimeout(PreferenceStore.getCurrent())).append(" seconds").toString());
            
            // the timeout is kept in minutes, the native check takes seconds
            if(!JNILink.isIdle(60 * Preferences.getIdleTimeout(PreferenceStore.getCurrent()))){
                
                ClientState.debug("\n******** GOT BREAK ******");
                break;
                
            }
            
            ClientState.debug(new StringBuffer().append("STATUS just after isIdle: ").append(owner.getStatusCode()).append(" / ").append(owner.getStatusText()).toString());
            
            // Only an online user becomes idle; any other status, such as one the user picked, is
            // left alone.
            if(!Communicator.isStopped(owner) && owner.getStatusCode() == UserStatus.STATUS_ON){
                
                ClientState.debug("Reverting to Idle state...");
                // The status view is updated before the status itself; the same order is used when
                // switching back online.
                owner.statusView.showIdle(Communicator.bundle.getString("Idle"));
                owner.setStatus(UserStatus.STATUS_IDLE, Communicator.bundle.getString("Idle"));
                ClientState.debug("Finished reverting to Idle state...");
                
            }
            
            ClientState.debug("\n******************  CHECK ACTIVE");
            
            if(!JNILink.isActive())   
                break;
            
            // The last non-idle status text is used as the online label, so the text the user had
            // before going idle comes back.
            String s = iIM.getLastNonIdleStatus();
            ClientState.debug(new StringBuffer().append("Last non-idle status AFTER isActive(): ").append(s).toString());
            
            // Restores only if the status is still idle, so a status the user set in the meantime
            // is kept.
            if(!Communicator.isStopped(owner) && owner.getStatusCode() == UserStatus.STATUS_IDLE){
                
                ClientState.debug(new StringBuffer().append("Setting online label to: ").append(s).toString());
                owner.statusView.showOnline(s);
                owner.setStatus(UserStatus.STATUS_ON, s);
                
            }
        }
        
        ClientState.debug("Obsolete dead IdleCheckThread now terminating");
        
    }
    
}
