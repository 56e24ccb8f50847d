/*
 * Runs NMS with a two second client timeout and has clients reach it through its multiplexor port
 * as MultiplexSocketFactory channels, each channel a logged-in connection over a shared socket.
 * The tests cover a login and alert over a channel, users logged out when the server closes idle
 * channels or the socket closes, a channel reading past a frame with no command, reuse of a slot
 * freed by a server-closed channel, and a server stop whose BYE drops the socket and refuses new
 * ones until the server runs again. The socket capacity property is set before the server starts.
 */
package com.meltatra.im.server;

import static com.meltatra.im.server.ServerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.meltatra.im.net.Command;
import com.meltatra.im.net.CommandData;
import com.meltatra.im.net.CommandToNet;
import com.meltatra.im.net.ConnectionEvent;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.ConnectionStatusListener;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.MultiplexConnectionFactory;
import com.meltatra.im.net.MultiplexSocketFactory;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMQueue;
import com.sun.im.service.CollaborationException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A client that reaches NMS through the multiplexor port, against NMS started
 * in-process over a temporary copy of the sample configuration.
 */
public class MultiplexorTest {

    /**
     * Replaced in byeFromTheServerDropsTheSocket after the restart, so end stops the instance that
     * is running.
     */
    static NMS nms;

    @BeforeAll
    static void start() throws Exception {
        // two slots a socket, before the class reads it: a socket's third channel takes a freed slot
        System.setProperty(MultiplexSocketFactory.CAPACITY_PROP_NAME, "1");
        nms = startServer("iim_server.clienttimeout=2\n"); // channels don't ping: idle after 4 s
    }

    @AfterAll
    static void end() {
        nms.stop();
    }

    @Test
    public void channelLogsInAndSendsAnAlert() throws Exception {
        Events b = new Events();
        ConnectionFactory bob = client("bob", "bob");
        join(bob, new iIMQueue(bob.login().me), b);

        MultiplexSocketFactory mux = new MultiplexSocketFactory();
        MultiplexConnectionFactory alice = mux.createChannel(InetAddress.getByName("127.0.0.1"), 0,
                props(muxPort, "alice", "alice"));
        Events a = new Events();
        alice.addMsgStatusListener(a);
        // connect comes before login on a channel.
        alice.connect();
        assertEquals("alice@example.com", alice.login().me.getUID());
        try {
            // A plain Object body cannot be serialized, so addMsg throws. The next send shows the
            // same channel still works.
            alice.addMsg(message(new iIMQueue("bob", "example.com"), "net/text", new Object()));
            fail("a body that cannot be serialized was sent");
        } catch (CollaborationException expected) { // and the channel goes on
        }
        alice.addMsg(message(new iIMQueue("bob", "example.com"), "net/text", "over the mux"));
        MessageEvent e = (MessageEvent) b.next();
        assertEquals("over the mux", e.getMsg().getBody());
        // The sender is the channel's logged-in user, not anything set in the message.
        assertEquals("alice@example.com", ((iIMQueue) e.getMsg().getFrom()).getUID());
        assertEquals(MessageStatusEvent.MSGSENT, ((MessageStatusEvent) a.next()).getStatus());
        alice.close();
        bob.close();
    }

    @Test
    @Timeout(60) // the factory's close once waited for ever for its own reader thread
    public void closedChannelsLogTheirUsersOut() throws Exception {
        Events b = new Events();
        ConnectionFactory bob = client("bob", "bob");
        bob.login();
        bob.addUserStatusListener(b);
        bob.addMsgStatusListener(b);
        MultiplexSocketFactory mux = new MultiplexSocketFactory();
        iIMQueue alice = new iIMQueue("alice", "example.com");
        channel(mux, "alice");
        // alice is online right after login; her channel sends nothing more, so the server times
        // it out.
        assertEquals(UserStatus.STATUS_ON, bob.getUserStatus(alice, true).getStatus());
        // the server closes her idle channel
        assertEquals(UserStatus.STATUS_OFF, ((UserEvent) b.next()).getStatus().getStatus());
        // watchers hear of it before her connection is gone
        for (int i = 0; i < 50 && nms.getClientConnectionCount() != 1; i++)
            Thread.sleep(100);
        assertEquals(1, nms.getClientConnectionCount()); // her seat is free
        bob.addMsg(message(alice, "net/text", "still there?"));
        // With alice gone, bob's alert to her reports MSGNOTONLINE.
        assertEquals(MessageStatusEvent.MSGNOTONLINE, ((MessageStatusEvent) b.next()).getStatus());

        // A new channel on the same factory logs alice in again; admin also gets one. Closing mux
        // must then log both out.
        channel(mux, "alice");
        assertEquals(UserStatus.STATUS_ON, ((UserEvent) b.next()).getStatus().getStatus());
        channel(mux, "admin");
        bob.getUserStatus(new iIMQueue("admin", "example.com"), true);
        mux.close();
        Set off = new HashSet();
        // The two OFF events may come in either order, so their UIDs are collected in a set.
        for (int i = 0; i < 2; i++) {
            UserEvent e = (UserEvent) b.next();
            assertEquals(UserStatus.STATUS_OFF, e.getStatus().getStatus());
            off.add(e.getUID());
        }
        assertTrue(off.contains("alice@example.com") && off.contains("admin@example.com"), off.toString());
        bob.close();
    }

    @Test
    public void channelReadsPastABadFrameAndHandsOnWhatIsQueuedAtAClose() throws Exception {
        // No socket is given; the test feeds bytes in directly through addBuffer.
        NMSMultiSocket channel = new NMSMultiSocket(null, new Integer(5), "127.0.0.1");
        final List got = new ArrayList();
        channel.setCallback(new NMSSocketCallback() {
            public void onCommand(CommandData cd) {
                got.add(new Integer(cd.command));
            }

            public void onClose() {
                got.add("closed");
            }
        });
        // One buffer holds a length-prefixed junk frame, then a real command framed as
        // CommandToNet writes it.
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frames);
        byte[] junk = "not a command".getBytes(); // a frame that holds no command
        out.writeInt(junk.length);
        out.write(junk);
        new CommandToNet().sendCommand(out, Command.create(10));
        channel.addBuffer(frames.toByteArray(), frames.size()); // DATA not yet handed on
        channel.onClose(); // as the CLOSE that came after it
        // The junk frame is skipped, and command 10 still reaches the callback before onClose adds
        // "closed".
        assertEquals(Arrays.asList(new Object[] { new Integer(10), "closed" }), got);
    }

    @Test
    @Timeout(60)
    public void closingAChannelTheServerClosedSparesItsSlot() throws Exception {
        MultiplexSocketFactory mux = new MultiplexSocketFactory();
        MultiplexConnectionFactory alice = channel(mux, "alice");
        LinkedBlockingQueue lost = new LinkedBlockingQueue();
        alice.addConnectionStatusListener(lost(lost));
        // Waits up to 20 s for the server's idle timeout to close alice's channel.
        assertNotNull(lost.poll(20, TimeUnit.SECONDS)); // the server closes her idle channel
        // bob takes the socket's other slot, so admin fits only into the slot alice's channel left
        // free.
        channel(mux, "bob");
        MultiplexConnectionFactory admin = channel(mux, "admin"); // in alice's slot
        // alice's channel is closed locally only after admin holds her old slot. admin's status
        // query afterwards must still succeed on that slot.
        alice.close();
        assertEquals(UserStatus.STATUS_ON,
                admin.getUserStatus(new iIMQueue("bob", "example.com"), true).getStatus());
        mux.close();
    }

    @Test
    @Timeout(90)
    public void byeFromTheServerDropsTheSocket() throws Exception {
        MultiplexSocketFactory mux = new MultiplexSocketFactory();
        channel(mux, "alice");
        nms.stop(); // its multiplexor says BYE after the next frame
        try {
            LinkedBlockingQueue lost = new LinkedBlockingQueue();
            mux.createChannel(InetAddress.getByName("127.0.0.1"), 0, props(muxPort, "bob", "bob"))
                    .addConnectionStatusListener(lost(lost));
            // The result is not checked; this only gives the BYE time to drop the socket.
            lost.poll(5, TimeUnit.SECONDS); // the BYE closed it (or came before the listener)
            mux.createChannel(InetAddress.getByName("127.0.0.1"), 0, props(muxPort, "bob", "bob"));
            fail("channel on the stopped server");
        } catch (ConnectException expected) { // a new socket, refused
        } finally {
            // Runs in finally, so the server is started again from the same configuration file
            // even when an assert fails, and later tests and end find a running instance.
            NMS.main(new String[] { "-c", NMS.configFile });
            nms = NMS.get();
        }
        // The same factory opens a new socket to the restarted server.
        channel(mux, "bob");
        mux.close();
    }

    /**
     * Queues each connectionLost event for the caller to poll; updateAvailable is ignored.
     */
    static ConnectionStatusListener lost(final LinkedBlockingQueue queue) {
        return new ConnectionStatusListener() {
            public void connectionLost(ConnectionEvent e) {
                queue.add(e);
            }

            public void updateAvailable(ConnectionEvent e) {
            }
        };
    }

    /** A channel of mux, logged in as user, online. */
    static MultiplexConnectionFactory channel(MultiplexSocketFactory mux, String user) throws Exception {
        MultiplexConnectionFactory c = mux.createChannel(InetAddress.getByName("127.0.0.1"), 0,
                props(muxPort, user, user));
        c.connect();
        // The Events given to join is a fresh one that nothing reads.
        join(c, new iIMQueue(c.login().me), new Events()); // online
        return c;
    }
}
