package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.MultiplexConnectionFactory;
import com.meltatra.im.net.MultiplexSocketFactory;
import com.meltatra.im.net.iIMQueue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A client that reaches NMS through the multiplexor port, against NMS started
 * in-process over a temporary copy of the sample configuration.
 */
public class MultiplexorTest {

    static NMS nms;

    static int port;

    static int muxPort;

    @BeforeAll
    static void start() throws Exception {
        File dir = Files.createTempDirectory("iim").toFile();
        NMSTest.copy(new File("config"), dir);
        port = NMSTest.freePort();
        muxPort = NMSTest.freePort();
        FileWriter w = new FileWriter(new File(dir, "iim.conf"), true);
        w.write("\niim_server.port=" + port + "\niim_server.multiplexor.port=" + muxPort
                + "\niim_server.loglevel=FATAL\n");
        w.close();
        NMS.main(new String[] { "-c", new File(dir, "iim.conf").getPath() });
        nms = NMS.get();
        assertTrue(nms.isRunning());
    }

    @AfterAll
    static void end() {
        nms.stop();
    }

    @Test
    public void channelLogsInAndSendsAnAlert() throws Exception {
        NMSTest.Events b = new NMSTest.Events();
        Properties p = new Properties();
        p.put(ConnectionFactory.NMS, "127.0.0.1:" + port);
        p.put(ConnectionFactory.USER, "bob");
        p.put(ConnectionFactory.PASS, "bob");
        ConnectionFactory bob = new ConnectionFactory(p);
        bob.connect();
        NMSTest.startQueue(bob, new iIMQueue(bob.login().me), b);

        MultiplexSocketFactory mux = new MultiplexSocketFactory();
        p = new Properties();
        p.put(ConnectionFactory.NMS, "127.0.0.1:" + muxPort);
        p.put(ConnectionFactory.USER, "alice");
        p.put(ConnectionFactory.PASS, "alice");
        MultiplexConnectionFactory alice = mux.createChannel(InetAddress.getByName("127.0.0.1"), 0, p);
        NMSTest.Events a = new NMSTest.Events();
        alice.addMsgStatusListener(a);
        alice.connect();
        assertEquals("alice@example.com", alice.login().me.getUID());
        alice.addMsg(NMSTest.message(new iIMQueue("bob", "example.com"), "net/text", "over the mux"));
        MessageEvent e = (MessageEvent) b.next();
        assertEquals("over the mux", e.getMsg().getBody());
        assertEquals("alice@example.com", ((iIMQueue) e.getMsg().getFrom()).getUID());
        assertEquals(MessageStatusEvent.MSGSENT, ((MessageStatusEvent) a.next()).getStatus());
        // closes the channel; mux.close() is left out, it waits for its own reader thread
        alice.close();
        bob.close();
    }
}
