package unnamed;

import com.meltatra.im.net.ConnectionFactory;

import java.awt.Component;

/**
 * Where a room session's chat goes: straight into the room, or, while the room's moderation
 * holds it, to the moderator for approval (net/moderated).
 */
final class RoomController {

    /** The chat goes into the room again; the chat area gets the focus back. */
    void allowChat(Object chatArea, ChatSession view) {
        view.chatType = ConnectionFactory.ID_MSGTYPE_CHAT;
        // The chat area may be any object, and only a Component can take the focus.
        if (chatArea instanceof Component)
            ((Component) chatArea).requestFocus();
    }

    void blockChat(ChatSession view) {
        // Chat sent from now on goes as moderated chat until allowChat sets the plain type back.
        view.chatType = ConnectionFactory.ID_MSGTYPE_MODCHAT;
    }
}
