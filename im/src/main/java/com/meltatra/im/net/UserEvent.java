/*
 * Carries one user's status change, with the uid string as event source and the triggering
 * CommandData kept alongside.
 */
package com.meltatra.im.net;

import java.util.EventObject;

/**
 * UserEvent handles user status changes
 */
public class UserEvent extends EventObject {
    UserStatus status;
    CommandData cd;
    
    public UserEvent(String uid, UserStatus status, CommandData cd) {
        super( uid );        
        this.status = status;
        this.cd = cd;        
    }
    
    public CommandData getSourceMessage() {
        return cd;
    }
    
    public UserStatus getStatus() {
        return status;
    }
    
    public String getUID() {
        // The cast holds since the constructor only takes a String source.
        return (String) source;
    }
    
}
