package com.meltatra.im.net;

/**
 * RoomMsg is the class for messages sent to a Room.
 * To send a message to a Room, the client must first
 * setup a RoomConnection to the Room and post a
 * RoomMsg to that RoomConnection.
 */
public class RoomMsg extends Message {
    /**
     * Fixed so that serialized forms stay compatible.
     */
    static final long serialVersionUID = 4529488526309400384L;

}
