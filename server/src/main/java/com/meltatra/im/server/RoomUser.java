/*
 * Callback interface through which a room storage pushes relayed messages, joins and departures to
 * one listener; remote server listeners report a null user.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.iIMUser;

public interface RoomUser {
    void messageAdded(RoomStorage rs, RoomMsg m);
    void userAdded(RoomStorage rs, iIMUser u, String note);
    void userAdded(Room room, iIMUser u, String note);
    void userAdded(Room room, String uid, String note);
    void userRemoved(RoomStorage rs, iIMUser u, String note);
    iIMUser getUser();
}
