package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.MsgStatusListener;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.util.Worker;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The client's outbox against a real server: a composed alert reaches another user's queue,
 * directly and through the task queue, and the recipient's read receipt reaches the sender.
 */
class MessageStoreTest {

    ConnectionFactory alice, bob;

    @AfterEach
    void logout() {
        alice.close();
        bob.close();
        ClientEnv.cleanup();
    }

    @Test
    void composedAlertReachesAnotherUsersQueueAndIsReadThere() throws Exception {
        alice = TestServer.connect("alice", "alice");
        AppConfig.environment = alice.login();
        AppConfig.session = alice;
        Events sender = new Events();
        alice.addMsgStatusListener(sender);
        // started like the client's own queues, so the server counts alice as logged on
        alice.createConnection(new iIMQueue(AppConfig.environment.me)).start();
        bob = TestServer.connect("bob", "bob");
        Connection queue = bob.createConnection(new iIMQueue(bob.login().me));
        Events recipient = new Events();
        queue.addChangeListener(recipient);
        queue.start();

        // composed with its recipients, as the compose window hands it over
        QueueMsg alert = new QueueMsg();
        alert.setAlert(true);
        alert.setSubject("Fire drill");
        alert.setBody("<b>now</b>");
        Vector to = new Vector();
        to.addElement(new iIMQueue("bob", "example.com"));
        new MessageDispatchRunnable(alert, to).run();
        Message got = ((MessageEvent) recipient.next()).getMsg();
        assertEquals("Fire drill", got.getSubject());
        assertEquals("alice@example.com", got.getFrom().getUID());
        assertEquals(MessageStatusEvent.MSGSENT, ((MessageStatusEvent) sender.next()).getStatus());

        // already addressed, sent by the task queue
        AppConfig.taskQueue = new Worker(1);
        QueueMsg status = new QueueMsg();
        status.setTo(alert.getTo());
        status.setSubject("Status of Fire drill");
        MessageStore.post(status);
        assertEquals("Status of Fire drill", ((MessageEvent) recipient.next()).getMsg().getSubject());
        assertEquals(MessageStatusEvent.MSGSENT, ((MessageStatusEvent) sender.next()).getStatus());

        // bob's client marks the alert read: alice hears of it
        AppConfig.session = bob;
        MessageStore.markRead(got);
        MessageStatusEvent read = (MessageStatusEvent) sender.next();
        assertEquals(MessageStatusEvent.MSGREAD, read.getStatus());
        assertEquals(alert.getMsgid(), read.getMsgid());
        AppConfig.taskQueue.stop();
        AppConfig.taskQueue = null;
    }

    /**
     * Collects what a connection's reader thread reports.
     */
    static class Events implements MessageListener, MsgStatusListener {
        LinkedBlockingQueue queue = new LinkedBlockingQueue();

        public void messageAdded(MessageEvent e) {
            queue.add(e);
        }

        public void messageDeleted(MessageEvent e) {
            queue.add(e);
        }

        public void msgStatusChange(MessageStatusEvent e) {
            queue.add(e);
        }

        Object next() throws InterruptedException {
            Object o = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull(o, "nothing arrived");
            return o;
        }
    }
}
