package com.meltatra.im.net;

/**
 * RoomListener is an interface for listeners for room
 * message and room status changes
 */
public interface RoomListener extends MessageListener {
    /**
     * Called with a RoomUserEvent for each user status change in the room.
     */
    public void roomUserStatusChange(RoomUserEvent event);
    public void roomStarted();
}
