/*
 * Runs one in-process server through a fixed order of client-level checks: login and seat limits,
 * status watching, alerts and polls, server discovery, user lookup, reloading the users file, and
 * shutdown. start builds a config with message archiving on and an extra user carl, runs NMS.main,
 * and keeps the running instance in nms, which every test shares. The order matters. Order 1 frees
 * every seat it fills so later logins succeed. Order 5 stops the server, so it must come last, and
 * end then calls stop once more. The three order-4 tests may run in any order among themselves.
 */
package com.meltatra.im.server;

import static com.meltatra.im.server.ServerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.meltatra.im.net.CommandData;
import com.meltatra.im.net.Config;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMQueue;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The server's jobs, against one NMS started in-process on free ports over a
 * temporary copy of the sample configuration, with ConnectionFactory clients.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class NMSTest {

    /**
     * The one server every test talks to. Set in start; stopped by stopEndsTheListeners and again
     * by end.
     */
    static NMS nms;

    @BeforeAll
    static void start() throws Exception {
        File conf = config("iim_server.msg_archive=true\n");
        // carl's password field is "*", so loginChecksPasswordAndSeats can check that sending "*"
        // itself as the password is refused.
        append(new File(conf.getParentFile(), "users.cfg"), "carl:*:Carl Cole:\n"); // no password: saveOut's mark
        NMS.main(new String[] { "-c", conf.getPath() });
        // Read after main returns, so the tests hold the instance that main just started.
        nms = NMS.get();
    }

    @AfterAll
    static void end() {
        nms.stop();
    }

    @Test
    @Order(1)
    public void loginChecksPasswordAndSeats() throws Exception {
        ConnectionFactory cf = client("alice", "alice");
        // login answers with a Config whose me is the logged-in principal; the bare name comes
        // back as a full UID in the sample config's domain.
        Config config = cf.login();
        assertEquals("alice@example.com", config.me.getUID());
        cf.close();

        // A wrong password must raise AuthenticationException; reaching fail means the login went
        // through.
        try {
            client("alice", "nope").login();
            fail("wrong password accepted");
        } catch (AuthenticationException expected) {
        }
        try {
            client("carl", "*").login();
            fail("the mark of no password accepted as a password");
        } catch (AuthenticationException expected) {
        }

        // take every seat, then one more login is refused
        NMSSocket idle = new NMSSocket() {
            // Reports every send as done, so the fake connections below hold seats without any
            // socket behind them.
            public boolean sendCommand(CommandData cd) {
                return true;
            }

            public void close() {
            }

            public void setCallback(NMSSocketCallback cb) {
            }
        };
        Vector seats = new Vector();
        NMSConnection c;
        // addClientConnection returns false once no seat is left. Each accepted fake connection is
        // kept so it can be handed back later. The size assertion stops the loop if no limit is
        // ever hit.
        while (nms.addClientConnection(c = new NMSConnection(nms, idle))) {
            seats.addElement(c);
            assertTrue(seats.size() < 100000);
        }
        // With every seat held, a real login must fail with the message "Too many Users".
        try {
            client("bob", "bob").login();
            fail("login past the seat count accepted");
        } catch (CollaborationException e) {
            assertEquals("Too many Users", e.getMessage());
        }
        // Freeing one seat is enough for bob to log in. Index 0 is removed here, so the loop below
        // releases the rest and leaves the seats free for later tests.
        nms.disconnected((NMSConnection) seats.remove(0));
        cf = client("bob", "bob");
        cf.login();
        cf.close();
        for (int i = 0; i < seats.size(); i++) {
            nms.disconnected((NMSConnection) seats.elementAt(i));
        }
    }

    @Test
    @Order(2)
    public void watcherSeesStatusAndOffline() throws Exception {
        // Every listener callback lands on one queue, and next waits up to ten seconds for each
        // item in arrival order.
        Events a = new Events();
        ConnectionFactory alice = client("alice", "alice");
        alice.login();
        alice.addUserStatusListener(a);
        ConnectionFactory bob = client("bob", "bob");
        // bob starts a connection on his own queue before alice asks for his status, which must
        // then read as on.
        bob.createConnection(new iIMQueue(bob.login().me)).start();

        UserStatus s = alice.getUserStatus(new iIMQueue("bob", "example.com"), true);
        assertEquals(UserStatus.STATUS_ON, s.getStatus());
        // A status change by bob reaches alice's listener as one UserEvent that carries both the
        // new status and its reason.
        bob.setUserStatus(UserStatus.STATUS_AWAY, "lunch");
        UserEvent e = (UserEvent) a.next();
        assertEquals("bob@example.com", e.getUID());
        assertEquals(UserStatus.STATUS_AWAY, e.getStatus().getStatus());
        assertEquals("lunch", e.getStatus().getReason());

        // Closing bob's factory must show up for alice as a status of off.
        bob.close();
        e = (UserEvent) a.next();
        assertEquals(UserStatus.STATUS_OFF, e.getStatus().getStatus());
        alice.close();
    }

    @Test
    @Order(3)
    public void alertsAndPollsReachOnlineAndOfflineUsers() throws Exception {
        Events a = new Events();
        ConnectionFactory alice = client("alice", "alice");
        iIMQueue aq = new iIMQueue(alice.login().me);
        alice.addMsgStatusListener(a);
        // join also registers a as message listener, so alice's delivered messages and her message
        // statuses share one queue. The assertions below rely on the order in which they arrive.
        join(alice, aq, a);
        Events b = new Events();
        ConnectionFactory bob = client("bob", "bob");
        iIMQueue bq = new iIMQueue(bob.login().me);
        bob.addMsgStatusListener(b);
        join(bob, bq, b);

        // A net/text message to a user is an alert. bob gets its body, and alice gets MSGSENT for
        // the same msgid.
        QueueMsg m = message(bq, "net/text", "hello");
        alice.addMsg(m);
        assertEquals("hello", ((MessageEvent) b.next()).getMsg().getBody());
        MessageStatusEvent st = (MessageStatusEvent) a.next();
        assertEquals(m.getMsgid(), st.getMsgid());
        assertEquals(MessageStatusEvent.MSGSENT, st.getStatus());

        // A poll's body is a Hashtable whose BODY key holds the answer choices, here "yes" and
        // "no".
        Hashtable body = new Hashtable();
        body.put("BODY", new Vector(Arrays.asList(new String[] { "yes", "no" })));
        QueueMsg poll = message(bq, "net/poll", body);
        poll.setSubject("Lunch?");
        alice.addMsg(poll);
        assertEquals("Lunch?", ((MessageEvent) b.next()).getMsg().getSubject());
        assertEquals(MessageStatusEvent.MSGSENT, ((MessageStatusEvent) a.next()).getStatus());
        // The answer points back to the poll through its correlation id. alice then sees
        // MSGREPLIED for the poll, then the answer itself, and bob sees MSGSENT for his answer.
        QueueMsg answer = message(aq, "net/pollreply", "yes");
        answer.setCorrelationMsgId(poll.getMsgid());
        bob.addMsg(answer);
        st = (MessageStatusEvent) a.next();
        assertEquals(MessageStatusEvent.MSGREPLIED, st.getStatus());
        assertEquals(poll.getMsgid(), st.getMsgid());
        assertEquals("yes", ((MessageEvent) a.next()).getMsg().getBody());
        assertEquals(MessageStatusEvent.MSGSENT, ((MessageStatusEvent) b.next()).getStatus());
        bob.close();

        // admin keeps alerts for later, is offline, and gets it at the next login
        ConnectionFactory admin = client("admin", "admin");
        // admin saves DELIVER_OFFLINE_ALERTS=true in his settings and logs out, so the alert sent
        // next finds him offline.
        Properties p = new Properties();
        p.put(ConnectionFactory.DELIVER_OFFLINE_ALERTS, "true");
        admin.saveUserSettings(admin.login().me, p, true);
        admin.close();
        alice.addMsg(message(new iIMQueue("admin", "example.com"), "net/text", "later"));
        // alice's status says the recipient was offline but the alert was forwarded, not lost.
        assertEquals(MessageStatusEvent.MSGOFFLINEBUTFORWARDED, ((MessageStatusEvent) a.next()).getStatus());
        Events d = new Events();
        admin = client("admin", "admin");
        join(admin, new iIMQueue(admin.login().me), d);
        // The first thing on admin's new connection is the alert kept while he was away.
        assertEquals("later", ((MessageEvent) d.next()).getMsg().getBody());
        admin.close();
        alice.close();
        // archived by the default provider, in the sample config's log dir
        String log = new String(Files.readAllBytes(new File(NMS.getLogDir(), "iim_msg.log").toPath()));
        assertTrue(log.contains("hello"), log);
    }

    @Test
    @Order(4)
    public void findServersFindsTheServer() throws Exception {
        // Discovery is aimed at loopback only, so the reply from this server's client port must be
        // among those found.
        System.setProperty(ConnectionFactory.BROADCAST_PROP, "127.0.0.1");
        InetAddress[] found = ConnectionFactory.findServers(port);
        assertTrue(Arrays.asList(found).contains(InetAddress.getByName("127.0.0.1")));
    }

    @Test
    @Order(4)
    public void lookupByIdFindsUsersByName() throws Exception {
        ConnectionFactory cf = client("alice", "alice");
        cf.login();
        // A bare name and a full UID both resolve to the same principal, while searchForiIMUsers
        // for "bob" returns no principals.
        assertEquals("bob@example.com", cf.getPrincipalsFromUIDs(new String[] { "bob" })[0].getUID());
        assertEquals("bob@example.com", cf.getPrincipalsFromUIDs(new String[] { "bob@example.com" })[0].getUID());
        assertEquals(0, cf.searchForiIMUsers(null, "bob", false).getPrincipals().length);
        cf.close();
    }

    @Test
    @Order(4)
    public void usersFileWithAnErrorKeepsTheUsersLoaded() throws Exception {
        File users = new File(NMS.getConfigDir(), "users.cfg");
        byte[] good = Files.readAllBytes(users.toPath());
        // A line "dora" with no password field is put ahead of the valid lines, making the file
        // faulty.
        Files.write(users.toPath(), ("dora\n" + new String(good)).getBytes()); // no password field
        // Each rewrite moves the file time forward, by +2000 and then +4000 ms from now, so the
        // two changes carry distinct, increasing times.
        users.setLastModified(System.currentTimeMillis() + 2000);
        NMS.getRealm().resync(); // as the housekeeping does
        // alice still logs in after the faulty reload, so the users already loaded are kept.
        ConnectionFactory cf = client("alice", "alice");
        cf.login();
        cf.close();

        // The valid content is written back with a well-formed dora line; after resync, her third
        // field is her display name.
        Files.write(users.toPath(), good);
        append(users, "dora:dora:Dora Dean:\n");
        users.setLastModified(System.currentTimeMillis() + 4000);
        NMS.getRealm().resync();
        cf = client("dora", "dora");
        assertEquals("Dora Dean", cf.login().me.getDisplayName());
        cf.close();
    }

    @Test
    @Order(5)
    public void stopEndsTheListeners() throws Exception {
        // isRunning must turn false, and both the client port and the multiplexor port must refuse
        // connections afterwards.
        nms.stop();
        assertFalse(nms.isRunning());
        int[] ports = { port, muxPort };
        for (int i = 0; i < ports.length; i++) {
            try {
                new Socket("127.0.0.1", ports[i]).close();
                fail("port " + ports[i] + " still open");
            } catch (ConnectException expected) {
            }
        }
    }
}
