package com.meltatra.im.server;

import static com.meltatra.im.server.ServerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.MultiplexConnectionFactory;
import com.meltatra.im.net.MultiplexSocketFactory;
import com.meltatra.im.net.iIMQueue;

import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A client that reaches NMS through the multiplexor port, against NMS started
 * in-process over a temporary copy of the sample configuration.
 */
public class MultiplexorTest {

    static NMS nms;

    @BeforeAll
    static void start() throws Exception {
        nms = startServer("");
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
        alice.connect();
        assertEquals("alice@example.com", alice.login().me.getUID());
        alice.addMsg(message(new iIMQueue("bob", "example.com"), "net/text", "over the mux"));
        MessageEvent e = (MessageEvent) b.next();
        assertEquals("over the mux", e.getMsg().getBody());
        assertEquals("alice@example.com", ((iIMQueue) e.getMsg().getFrom()).getUID());
        assertEquals(MessageStatusEvent.MSGSENT, ((MessageStatusEvent) a.next()).getStatus());
        // closes the channel; mux.close() is left out, it waits for its own reader thread
        alice.close();
        bob.close();
    }
}
