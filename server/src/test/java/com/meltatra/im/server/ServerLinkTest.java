/*
 * Runs two IM servers as co-servers on loopback: example.org in a child JVM and example.com in
 * this JVM, each configured to log in to the other, and checks traffic between their users.
 * start() picks both ports first, because each configuration names the other's port. It then
 * launches example.org, waits until it accepts TCP, starts example.com, and waits for its outbound
 * link. The tests share the static servers and ports and run in @Order. The second test destroys
 * the example.org process, so nothing that needs that server can follow it.
 */
package com.meltatra.im.server;

import static com.meltatra.im.server.ServerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.Command;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMQueue;
import com.sun.im.xmpp.RosterItem;

import java.io.File;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Two servers linked as co-servers on loopback: example.org runs in its own
 * JVM (NMS is one per process), example.com in-process; each is a copy of the
 * sample configuration naming the other.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ServerLinkTest {

    /**
     * In-process server for example.com, taken from NMS.get() after NMS.main and stopped in end().
     */
    static NMS nms;

    static int port;

    /**
     * Port of example.org in the child JVM; bob's clients connect here, while alice's use port.
     */
    static int orgPort;

    /**
     * Child JVM running example.org; the second test destroys it to cause bob's offline event, and
     * end() destroys it again and waits.
     */
    static Process org;

    @BeforeAll
    static void start() throws Exception {
        port = freePort();
        orgPort = freePort();
        // The credentials cross: example.org logs in as im2/secret2 and lets example.com in as
        // im1/secret1, and comConf mirrors this, so each server's id is the other's coId.
        File orgConf = config("example.org", orgPort, "im2", "secret2", "example.com", port, "im1", "secret1");
        File comConf = config("example.com", port, "im1", "secret1", "example.org", orgPort, "im2", "secret2");
        // Starts NMS.main in a fresh JVM with this JVM's java binary and classpath, because NMS is
        // one per process; its output goes to out.log beside its configuration.
        org = new ProcessBuilder(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), NMS.class.getName(), "-c", orgConf.getPath() })
                .redirectErrorStream(true).redirectOutput(new File(orgConf.getParentFile(), "out.log")).start();
        // One 20-second deadline covers both waiting loops in start().
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                // A successful connect-and-close means example.org is listening; each refusal is
                // retried every 100 ms until the deadline fails the assertion.
                new Socket("127.0.0.1", orgPort).close();
                break;
            } catch (Exception e) {
                assertTrue(System.currentTimeMillis() < end, "example.org did not start");
                Thread.sleep(100);
            }
        }
        // example.com starts only after example.org listens, so its outbound link has something to
        // connect to.
        NMS.main(new String[] { "-c", comConf.getPath() });
        nms = NMS.get();
        // connected and logged in (the name comes with the login)
        while (nms.getOutboundServer("example.org") == null || !nms.getOutboundServer("example.org").isConnected()
                || nms.getOutboundServer("example.org").getName() == null) {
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
        return ServerFixture.config("iim_server.domainname=" + domain + "\niim_server.port=" + port
                + "\niim_server.serverid=" + id + "\niim_server.password=" + password
                + "\niim_server.coserver1.host=127.0.0.1:" + coPort + "\niim_server.coserver1.serverid=" + coId
                + "\niim_server.coserver1.password=" + coPassword + "\niim_server.coserver1.domain=" + coDomain
                + "\n");
    }

    @AfterAll
    static void end() throws Exception {
        nms.stop();
        org.destroy();
        // The wait is bounded at 10 seconds so a child that does not exit cannot hang the run.
        org.waitFor(10, TimeUnit.SECONDS);
    }

    /**
     * alice on example.com searches by id in the two-argument form, looks up
     * bob@example.org by id, and follows and leaves a news channel of
     * example.org, which her news roster shows.
     */
    @Test
    @Order(1)
    public void searchLookupAndNewsAcrossTheLink() throws Exception {
        ConnectionFactory alice = client(port, "alice", "alice");
        alice.login();
        // The reply's first argument is cast to UserSearchReply; the assertion expects exactly two
        // principals for the "*" and "bob" arguments.
        UserSearchReply found = (UserSearchReply) Command.getReplyArg1(alice.sendCommand(Command.create(226, "*", "bob")));
        assertEquals(2, found.getPrincipals().length);
        assertEquals("bob@example.org", alice.getPrincipalsFromUIDs(new String[] { "bob@example.org" })[0].getUID());

        ConnectionFactory bob = client(orgPort, "bob", "bob");
        bob.login();
        // bob creates the topic on example.org and sets its default access to READ, so users
        // without an entry of their own, such as alice over the link, may subscribe.
        Topic news = new Topic("orgnews", "example.org");
        bob.addTopic(news);
        DestinationAccessControlList acl = bob.getDestinationACL(news);
        acl.setDefault(DestinationAccessControlList.READ);
        bob.setDestinationACL(acl, news);
        alice.subscribe(news, alice.getCurrentUser());
        assertTrue(follows(alice, "orgnews@example.org"));
        alice.unsubscribe(news, alice.getCurrentUser());
        assertFalse(follows(alice, "orgnews@example.org"));
        bob.close();
        alice.close();
    }

    static boolean follows(ConnectionFactory cf, String topic) throws Exception {
        // UserSettings.get() belongs to the in-process server, so only example.com users' news
        // rosters can be checked; JIDs must match the topic exactly, and an empty roster gives
        // false.
        Iterator i = UserSettings.get().getNewsRoster(cf.getCurrentUser()).getItems().iterator();
        while (i.hasNext()) {
            if (((RosterItem) i.next()).getJID().equals(topic)) {
                return true;
            }
        }
        return false;
    }

    @Test
    @Order(2)
    public void watchAlertAndRoomAcrossTheLinkThenOffline() throws Exception {
        // b receives bob's alerts, br his room messages, a alice's message-status events and w her
        // user-status events.
        Events b = new Events();
        ConnectionFactory bob = client(orgPort, "bob", "bob");
        iIMQueue bq = new iIMQueue(bob.login().me);
        join(bob, bq, b);
        Room lounge = new Room("lounge", "example.org");
        bob.addRoom(lounge, true);
        Events br = new Events();
        join(bob, lounge, br);

        Events a = new Events();
        ConnectionFactory alice = client(port, "alice", "alice");
        iIMQueue aq = new iIMQueue(alice.login().me);
        Events w = new Events();
        alice.addUserStatusListener(w);
        alice.addMsgStatusListener(a);
        join(alice, aq, a);

        // bob is logged in on example.org, so his status fetched across the link must be ON.
        UserStatus s = alice.getUserStatus(new iIMQueue("bob", "example.org"), true);
        assertEquals(UserStatus.STATUS_ON, s.getStatus());

        // The alert must arrive at bob with the sender's full UID, and alice's status listener
        // must then report MSGSENT.
        alice.addMsg(message(new iIMQueue("bob", "example.org"), "net/text", "hi from com"));
        MessageEvent e = (MessageEvent) b.next();
        assertEquals("hi from com", e.getMsg().getBody());
        assertEquals("alice@example.com", ((iIMQueue) e.getMsg().getFrom()).getUID());
        assertEquals(MessageStatusEvent.MSGSENT, ((MessageStatusEvent) a.next()).getStatus());

        Events ar = new Events();
        // alice joins the room hosted on example.org, and her room message must reach bob's room
        // listener br.
        join(alice, lounge, ar);
        RoomMsg m = new RoomMsg();
        m.addTo(lounge);
        m.setContentType("net/text");
        m.setBody("joined");
        alice.addMsg(m);
        assertEquals("joined", ((MessageEvent) br.next()).getMsg().getBody());

        // Killing example.org drops the link, and alice's status listener must get an OFF event
        // for bob; this is why this test runs last.
        org.destroy();
        UserEvent off = (UserEvent) w.next();
        assertEquals("bob@example.org", off.getUID());
        assertEquals(UserStatus.STATUS_OFF, off.getStatus().getStatus());
        alice.close();
    }
}
