package unnamed;

import com.meltatra.im.net.Room;

/**
 * This wraps a room's membership update so it can be queued and run as a task.
 */
class RoomTask implements Runnable {

    private Room room = null;
    public RoomTask(Room room){
        this.room = room;
    }
    public final void run() {
        // update the membership of the room
        RoomManager.manageMembership(room);
    }
}
