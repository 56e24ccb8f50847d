/*
 * Carries one user's status change within a room to listeners, with the RoomConnection as event
 * source; each getter returns a field set once in the constructor.
 */
package com.meltatra.im.net;

import java.util.EventObject;

/**
 * RoomUserEvent handles status changes of a user in a room
 */
public class RoomUserEvent extends EventObject {
    String status;
    String uid;
    CommandData cd;
    String note;
    
    public RoomUserEvent(RoomConnection r, String uid, String status, String note, 
            CommandData cd) {
        super(r);        
        this.status = status;
        this.uid = uid; 
        this.cd = cd;        
        this.note = note;
    }
    
    public String getStatus() {
        return status;
    }

    public String getUID() {
        return uid;
    }
    
    public RoomConnection getRoomConnection() {
        // This cast holds because the constructor only accepts a RoomConnection as the event
        // source.
        return (RoomConnection) source;
    }    
    
    public CommandData getSourceMessage() {
        return cd;
    }
    
    public String getNote() {
        return note;
    }
}
