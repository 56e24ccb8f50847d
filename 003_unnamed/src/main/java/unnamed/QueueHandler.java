package unnamed;

import com.meltatra.im.net.QueueMsg;

/**
 * Takes the messages that arrive on the user's queue (iIM.queueHandler; ChatClient hands them
 * over on the event thread): each is shown in an alert window and kept in the alerts topic
 * (ChatClient.dispatchMessage).
 */
public class QueueHandler {

    public void addMessage(QueueMsg m) {
        ChatClient.dispatchMessage(m);
    }
}
