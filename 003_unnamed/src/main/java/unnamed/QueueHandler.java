package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;

import javax.swing.JOptionPane;

/**
 * Takes the messages that arrive on the user's queue (iIM.queueHandler; ChatClient hands them
 * over on the event thread): an invitation (net/invite: the text, the room) asks the user, who
 * may join the room; any other is shown in an alert window and kept in the alerts topic
 * (ChatClient.dispatchMessage).
 */
public class QueueHandler {

    public void addMessage(QueueMsg m) {
        if (ConnectionFactory.ID_MSGTYPE_INVITE.equals(m.getContentType())) {
            Object[] body = (Object[]) m.getBody();
            Room room = (Room) body[1];
            if (JOptionPane.showConfirmDialog(null, body[0], room.getName(),
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                iIM.joinRoom(room);
            return;
        }
        ChatClient.dispatchMessage(m);
    }
}
