package com.meltatra.im.net;

import java.util.Enumeration;
import java.util.EventListener;

/**
 * A RoomConnection represents a connection to a Room
 */
public class RoomConnection extends Connection {
    /** A MODERATOR connection is only valid if the user is the room moderator. */
    public static final int MODERATOR       = 0x0001; //if this is a moderator connection
    
	/** An archived room connection. */
    public static final int ARCHIVE         = 0x0010; //if this is an archived room connection
	

    public RoomConnection(ConnectionFactory connectionFactory, Room r) {
        cf      = connectionFactory;        
        destination   = r;
    }
    
    public String toString() {
        return super.toString() + " Room Connection for " + destination.getName();
    }

    public void setUserStatus(String uid, String status, String note, 
            CommandData cd) {
        fireRoomUserStatus(uid, status, note, cd);       
    }
    
    public Room getRoom() {
        return (Room) destination;
    }   
    
    /**
     * Notifies only RoomListener instances; any other listener is logged and skipped.
     */
    protected synchronized void fireRoomUserStatus(String uid, String status, 
            String note, CommandData cd) {
        RoomUserEvent event = new RoomUserEvent(this, uid, status, note, cd);
        for (Enumeration e = changeListeners.elements(); e.hasMoreElements();) {
            EventListener listener = (EventListener) e.nextElement();
            if (listener instanceof RoomListener) {
                RoomListener rl = (RoomListener) listener;
                rl.roomUserStatusChange(event);
            }
            else {
               System.out.println("RoomConnection.fireRoomUserStatus(): room's listener is not instance of RoomListener");
            }
        }
    }
}
