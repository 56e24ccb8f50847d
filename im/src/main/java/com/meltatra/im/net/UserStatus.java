/*
 * Holds a user's current and previous status codes plus a reason; only STATUS_OFF and
 * STATUS_OFF_WITH_F count as offline, so every other code, STATUS_ERROR included, counts as
 * online.
 */
package com.meltatra.im.net;

public class UserStatus {

    public static final int STATUS_ERROR = -1;
    public static final int STATUS_ON = 1;
    public static final int STATUS_OFF = 2;    
    public static final int STATUS_AWAY = 3; 
    public static final int STATUS_IDLE = 4;    
    public static final int STATUS_NEED_ASSIST = 5; 
    // Off with forwarding = OFF + an additional check on forwarding status
    public static final int STATUS_OFF_WITH_F = 6;

    /**
     * WATCHED_ codes are a separate set from the STATUS_ codes; WATCHED_ON and STATUS_ON share the
     * value 1, so the two sets must not be mixed.
     */
    public static final int WATCHED_ANY = 0;
    public static final int WATCHED_ON = 1;
    public static final int WATCHED_OFF = 2;

    /**
     * The constructor always overwrites this initial OFF value.
     */
    private int prevStatus = STATUS_OFF;
	
    private int status;
    private String reason;
    
    
    public UserStatus( int status, String reason, int prevStatus ) {
        this.prevStatus = prevStatus;
        this.status = status;
        this.reason = reason;
    }
    
    public int getStatus() {
        return status;
    }
    
    public String getReason() {
        return reason;
    }
    
    public int getPreviousStatus() {
        return prevStatus;
    }
    
    public boolean isOnLine() {
        return !isOffLine();
    }   
    
    public boolean isOffLine() {
        return status == STATUS_OFF || status == STATUS_OFF_WITH_F;
    }    
}
