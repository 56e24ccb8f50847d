/*
 * Handles one room user event for a chat session. It looks up the user, then updates moderator
 * state and the session's blocked-user list when the event comes from the session's own room
 * connection. It then adds or removes the user in the participant tree and announces joins and
 * leaves. It ends by reporting completion to the owning session through finishTask.
 */
package unnamed;

import com.meltatra.im.net.RoomConnection;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;

/**This thread task processes the User transaction events.
 */
class RoomUserEventTask implements Runnable {
    private RoomUserEvent event;
    private ChatSession view;

    private final ChatSession owner;

    /**
     * The owner holds the session state this task changes, while the view supplies the room and
     * receives the moderator text and the chat block or allow calls.
     */
    public RoomUserEventTask(ChatSession owner, RoomUserEvent event, ChatSession view) {
	this.owner = owner;
        this.event = event;
        this.view = view;
    }

    /** Processes the room user event and updates the room view accordingly
     */
    public final void run() {
	iIMPrincipal user = (iIMUser) PrincipalUtil.findPrincipal(event.getUID());
	
        // An unknown UID ends the task here, before finishTask is reached.
        if (user == null) {
            return;
        }
        
        RoomConnection fromRoom = event.getRoomConnection();
        String attribute = event.getNote();
        String status = event.getStatus();
        
		//Moderator is now the owner of the room or sysadmin
		if (RoomManager.isRoomOwner(view.getRoom()) || AccessControl.canModerate(view.getRoom())) {
			// This task only ever sets the moderator flag to true and never clears it.
			ChatSession.setModerator(owner, true);
		}

        //log event to the room view
        if (fromRoom == ChatSession.roomConnectionOf(owner)) {
            // Only a non-moderator in a moderated session takes this branch: an on event with no
            // note removes that user from the blocked list, and chat is allowed again once the
            // list is empty.
            if (ChatSession.isModerated(owner) && !ChatSession.isModerator(owner)) {
                //receive user event for preexisting moderated rooms
                if (attribute == null && status.equals("on")) {
                    // This is a linear search by UID that stops at the first match, so only one
                    // entry per event is removed.
                    for (int i=0; i<ChatSession.blockedUsersOf(owner).size(); i++) {
                        iIMPrincipal u = (iIMUser)ChatSession.blockedUsersOf(owner).elementAt(i);
                        if (u.getUID().equals(event.getUID())) {
                            ChatSession.blockedUsersOf(owner).remove(i);
                            break;
                        }
                    }
                    if (ChatSession.blockedUsersOf(owner).size() == 0) { //user is allowed to chat
                        ChatSession.setModerated(owner, false);
                        ChatSession.roomControllerOf(owner).allowChat(
                                       ChatSession.chatAreaOf(owner), view);
                        // Input is unlocked only while the join has not completed.
                        if (!ChatSession.isJoinCompleted(owner)) {
                            ChatSession.setInputLocked(owner, false);
                        }
                        ChatSession.hideModeratorText(view);
                    }

                }
            }
            // A MODERATED note with status on blocks chat only on the first such event, then adds
            // the user to the blocked list. Status off removes one entry and allows chat again
            // once the list is empty.
            if (attribute != null && attribute.equals("MODERATED")) {
                if (status.equals("on")) {
                    //disable chatting for moderated group
                    if (!ChatSession.isModerated(owner)) {
                        ChatSession.showModeratorText(view); //enable moderator text for the chat owner
                        ChatSession.roomControllerOf(owner).blockChat(view);
                    }
                    ChatSession.setModerated(owner, true);
                    // The user is added even if already present, so two on events for one UID give
                    // two entries, and two off events are needed to empty the list.
                    ChatSession.blockedUsersOf(owner).add(PrincipalUtil.findPrincipal(event.getUID()));

                    if (!ChatSession.isJoinCompleted(owner)) {
                        ChatSession.setInputLocked(owner, true);
                    }

                } else // offline
                    if (status.equals("off")) {
                        AppConfig.debug("RoomView.UserStatusChangeThread.run(): moderation is OFF");
                        //enable chatting for moderated group
                        for (int i=0; i<ChatSession.blockedUsersOf(owner).size(); i++) {
                            iIMPrincipal u = (iIMUser)ChatSession.blockedUsersOf(owner).elementAt(i);
                            if (event.getUID().equals(u.getUID())) {
                                ChatSession.blockedUsersOf(owner).remove(i);
                                break;
                            }
                        }
                        if (ChatSession.blockedUsersOf(owner).size() == 0) { //user is allowed to chat
                            ChatSession.setModerated(owner, false);
                            ChatSession.roomControllerOf(owner).allowChat(
                                           ChatSession.chatAreaOf(owner), view);
                            if (!ChatSession.isJoinCompleted(owner)) {
                                ChatSession.setInputLocked(owner, false);
                            }
                            ChatSession.hideModeratorText(view);
                        }

                    }
            }
        }

        // Add status info to the tree
        if (status.equals("on")) {
            // Both on and away add the user to the tree, but only on can announce a join.
            ChatSession.userTreeOf(owner).addUser(user.getUID(), user.getDisplayName());

            // While a slow join is still incomplete the announcement is left out, so the tree
            // fills without join messages.
            if (!ChatSession.isJoinCompleted(owner) && ChatSession.isJoiningSlowly(owner)) {
                // suppress join message if joining slowly (i.e. we didn't receive a
                // 'joining completed' message)
            } else {
                ChatSession.announcerOf(owner).userJoined(user.getDisplayName());
            }

        } else if (status.equals("away")) {
            ChatSession.userTreeOf(owner).addUser(user.getUID(), user.getDisplayName());

        } else if (status.equals("off")) {

            // For off, the user is removed from the tree, marked inactive in the status panel, and
            // announced as leaving.
            ChatSession.userTreeOf(owner).removeUser(user.getUID(), user.getDisplayName());
            ChatSession.userTreeOf(owner).getStatusPanel().setActive(user.getUID(), false);
            
            ChatSession.announcerOf(owner).userLeft(user.getDisplayName());
            
        } else {
            // Any other status is only logged, and the task still reports completion.
            AppConfig.log(".... UNKNOWN USER STATUS!" + status, true);
        }

        // Completion is reported with code 3 and the UID of the session room's destination.
        owner.finishTask(this, 3, ChatSession.roomConnectionOf(owner).getDestination().getUID());
    }

}
