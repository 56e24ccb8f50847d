package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMQueue;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two servers linked as co-servers on loopback: example.org runs in its own
 * JVM (NMS is one per process), example.com in-process; each is a copy of the
 * sample configuration naming the other.
 */
public class ServerLinkTest {

    static NMS nms;

    static int port;

    static int orgPort;

    static Process org;

    @BeforeAll
    static void start() throws Exception {
        port = NMSTest.freePort();
        orgPort = NMSTest.freePort();
        File orgConf = config("example.org", orgPort, "im2", "secret2", "example.com", port, "im1", "secret1");
        File comConf = config("example.com", port, "im1", "secret1", "example.org", orgPort, "im2", "secret2");
        org = new ProcessBuilder(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), NMS.class.getName(), "-c", orgConf.getPath() })
                .redirectErrorStream(true).redirectOutput(new File(orgConf.getParentFile(), "out.log")).start();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                new Socket("127.0.0.1", orgPort).close();
                break;
            } catch (Exception e) {
                assertTrue(System.currentTimeMillis() < end, "example.org did not start");
                Thread.sleep(100);
            }
        }
        NMS.main(new String[] { "-c", comConf.getPath() });
        nms = NMS.get();
        while (nms.getOutboundServer("example.org") == null || !nms.getOutboundServer("example.org").isConnected()) {
            assertTrue(System.currentTimeMillis() < end, "no link to example.org");
            Thread.sleep(100);
        }
    }

    /**
     * A copy of the sample configuration for domain on port, logging in to
     * the co-server (coDomain on coPort) as id and letting it in as coId.
     */
    static File config(String domain, int port, String id, String password, String coDomain, int coPort, String coId,
            String coPassword) throws Exception {
        File dir = Files.createTempDirectory("iim").toFile();
        NMSTest.copy(new File("config"), dir);
        File conf = new File(dir, "iim.conf");
        FileWriter w = new FileWriter(conf, true);
        w.write("\niim_server.domainname=" + domain + "\niim_server.port=" + port + "\niim_server.multiplexor.port="
                + NMSTest.freePort() + "\niim_server.loglevel=FATAL\niim_server.serverid=" + id
                + "\niim_server.password=" + password + "\niim_server.coserver1.host=127.0.0.1:" + coPort
                + "\niim_server.coserver1.serverid=" + coId + "\niim_server.coserver1.password=" + coPassword
                + "\niim_server.coserver1.domain=" + coDomain + "\n");
        w.close();
        return conf;
    }

    @AfterAll
    static void end() throws Exception {
        nms.stop();
        org.destroy();
        org.waitFor(10, TimeUnit.SECONDS);
    }

    @Test
    public void watchAlertAndRoomAcrossTheLinkThenOffline() throws Exception {
        NMSTest.Events b = new NMSTest.Events();
        ConnectionFactory bob = client(orgPort, "bob");
        iIMQueue bq = new iIMQueue(bob.login().me);
        NMSTest.startQueue(bob, bq, b);
        Room lounge = new Room("lounge", "example.org");
        bob.addRoom(lounge, true);
        NMSTest.Events br = new NMSTest.Events();
        join(bob, lounge, br);

        NMSTest.Events a = new NMSTest.Events();
        ConnectionFactory alice = client(port, "alice");
        iIMQueue aq = new iIMQueue(alice.login().me);
        NMSTest.Events w = new NMSTest.Events();
        alice.addUserStatusListener(w);
        alice.addMsgStatusListener(a);
        NMSTest.startQueue(alice, aq, a);

        UserStatus s = alice.getUserStatus(new iIMQueue("bob", "example.org"), true);
        assertEquals(UserStatus.STATUS_ON, s.getStatus());

        alice.addMsg(NMSTest.message(new iIMQueue("bob", "example.org"), "net/text", "hi from com"));
        MessageEvent e = (MessageEvent) b.next();
        assertEquals("hi from com", e.getMsg().getBody());
        assertEquals("alice@example.com", ((iIMQueue) e.getMsg().getFrom()).getUID());
        assertEquals(MessageStatusEvent.MSGSENT, ((MessageStatusEvent) a.next()).getStatus());

        NMSTest.Events ar = new NMSTest.Events();
        join(alice, lounge, ar);
        RoomMsg m = new RoomMsg();
        m.addTo(lounge);
        m.setContentType("net/text");
        m.setBody("joined");
        alice.addMsg(m);
        assertEquals("joined", ((MessageEvent) br.next()).getMsg().getBody());

        org.destroy();
        UserEvent off = (UserEvent) w.next();
        assertEquals("bob@example.org", off.getUID());
        assertEquals(UserStatus.STATUS_OFF, off.getStatus().getStatus());
        alice.close();
    }

    static void join(ConnectionFactory cf, Room r, MessageListener l) throws Exception {
        Connection c = cf.createConnection(r);
        c.addChangeListener(l);
        c.start();
    }

    static ConnectionFactory client(int port, String user) throws Exception {
        Properties p = new Properties();
        p.put(ConnectionFactory.NMS, "127.0.0.1:" + port);
        p.put(ConnectionFactory.USER, user);
        p.put(ConnectionFactory.PASS, user);
        ConnectionFactory cf = new ConnectionFactory(p);
        cf.connect();
        return cf;
    }
}
