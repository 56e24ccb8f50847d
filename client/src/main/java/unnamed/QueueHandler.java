package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;

import javax.swing.JOptionPane;

/**
 * Takes the messages that arrive on the user's queue (iIM.queueHandler; ChatClient hands them
 * over on the event thread): each is shown in an alert window and kept in the alerts topic
 * (ChatClient.dispatchMessage). An invitation (net/invite: text, room) asks the user, who
 * joins its room on yes.
 */
public class QueueHandler {

    public void addMessage(QueueMsg m) {
        // Invitations are answered here and never reach the alerts topic.
        if (ConnectionFactory.ID_MSGTYPE_INVITE.equals(m.getContentType())) {
            // The body must be an array holding the prompt text at index 0 and the Room at index
            // 1.
            Object[] body = (Object[]) m.getBody();
            if (JOptionPane.showConfirmDialog(null, body[0], Resources.chatBundle.getString("ChatSession_invite"),
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                iIM.joinRoom((Room) body[1]);
            // An invitation returns here whether the user says yes or no.
            return;
        }
        ChatClient.dispatchMessage(m);
    }
}
