/*
 * Adds one room through RoomManager as a Runnable, so the work can run on another thread. Unless
 * addOnly is set, it also stores the room for the user. When a callback is given, it refreshes the
 * room list before calling onComplete on that same thread.
 */
package unnamed;

import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

class AddRoomTask implements Runnable {
        private Room room;
        private iIMUser user;
        private boolean addOnly;
        private int roomLimit;
        private Callback callback;

        public AddRoomTask(final iIMUser user, final Room room, final boolean addOnly, final int roomLimit, final Callback callback)
        {
                this.user = user;
                this.room = room;
                this.addOnly = addOnly;
                this.roomLimit = roomLimit;
                this.callback = callback;
        }

        public final void run()
        {
                RoomManager.addRoom(room, addOnly, roomLimit);
                if (!addOnly) {
                        try {
                                // A failed store is only printed, and the callback below still
                                // runs.
                                RoomManager.storeRoom(user, room);               
                        } catch (CollaborationException e) {
                                System.out.println("[RooomManager] AddRoomThread / run():" + e.getMessage());
                        }
                }
                if (callback != null) {
                        RoomManager.refreshRooms();
                        callback.onComplete();
                }
        }
   }
