/*
 * Tests conference rooms and news channels on one server started from the sample config with no
 * extra lines. conf is kept so tests can inspect db files beside it and restart the server over
 * the same directory, as conferenceRooms does partway through. The local Events also queues
 * RoomUserEvents, so joins and leaves arrive in order with messages. Each test deletes the rooms
 * or topics it made, so the store is left as it was found.
 */
package com.meltatra.im.server;

import static com.meltatra.im.server.ServerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomListener;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.sun.im.service.CollaborationException;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Conference rooms and news channels through ConnectionFactory clients,
 * against NMS started in-process over a temporary copy of the sample
 * configuration.
 */
public class RoomsAndNewsTest {

    /**
     * The iim.conf in use. Its parent directory holds the db/acls and db/topics paths that the
     * tests inspect.
     */
    static File conf;

    @BeforeAll
    static void start() throws Exception {
        conf = config("");
        NMS.main(new String[] { "-c", conf.getPath() });
    }

    @AfterAll
    static void end() {
        NMS.get().stop();
    }

    /**
     * Fills a fresh RoomMsg or TopicMsg with one destination, the text/plain type and the body,
     * then returns the same object.
     */
    static Message msg(Message m, Destination to, String text) {
        m.addTo(to);
        m.setContentType("text/plain");
        m.setBody(text);
        return m;
    }

    @Test
    public void conferenceRooms() throws Exception {
        ConnectionFactory alice = client("alice", "alice");
        alice.login();
        ConnectionFactory bob = client("bob", "bob");
        bob.login();

        // a temporary room: members chat and see each other come and go
        Room chat = new Room("chat", "example.com");
        // true makes the temporary kind of room, which the end of this block shows is gone once
        // its last member leaves.
        alice.addRoom(chat, true);
        Events a = new Events();
        Events b = new Events();
        Connection ac = join(alice, chat, a);
        Connection bc = join(bob, chat, b);
        // alice is in first, so she sees bob arrive with status "on", while bob's first event is
        // alice, already present.
        RoomUserEvent e = (RoomUserEvent) a.next();
        assertEquals("bob@example.com", e.getUID());
        assertEquals("on", e.getStatus());
        e = (RoomUserEvent) b.next();
        assertEquals("alice@example.com", e.getUID());
        alice.addMsg(msg(new RoomMsg(), chat, "hi all"));
        // The sender gets her own copy before the other member's event is read.
        assertEquals("hi all", ((MessageEvent) a.next()).getMsg().getBody()); // own copy
        assertEquals("hi all", ((MessageEvent) b.next()).getMsg().getBody());
        bob.addMsg(msg(new RoomMsg(), chat, "hi alice"));
        assertEquals("hi alice", ((MessageEvent) b.next()).getMsg().getBody());
        assertEquals("hi alice", ((MessageEvent) a.next()).getMsg().getBody());
        // Stopping bob's connection leaves the room, and alice sees him as "off".
        bc.stop();
        e = (RoomUserEvent) a.next();
        assertEquals("bob@example.com", e.getUID());
        assertEquals("off", e.getStatus());
        ac.stop();
        // With its last member gone, joining the room again must fail.
        try {
            join(alice, chat, a);
            fail("temporary room outlived its last member");
        } catch (CollaborationException expected) {
        }

        // a public room and its ACL outlive a restart: its maker may manage it, others not
        Room lobby = new Room("lobby", "example.com");
        // With false, the room is public, and its ACL is written to db/acls/roomlobby.acl.
        alice.addRoom(lobby, false);
        File acl = new File(conf.getParentFile(), "db/acls/roomlobby.acl");
        assertTrue(acl.isFile());
        alice.close();
        bob.close();
        // The server is stopped and started again over the same files, so the room must come back
        // from disk.
        NMS.get().stop();
        NMS.main(new String[] { "-c", conf.getPath() });
        alice = client("alice", "alice");
        alice.login();
        bob = client("bob", "bob");
        bob.login();
        // searchRooms and getManagedRooms return null, not an empty array, when nothing matches.
        // bob manages nothing, because only alice made lobby.
        assertEquals("lobby", alice.searchRooms(null, "*")[0].getName());
        assertEquals("lobby", alice.searchRooms(null, "lob*")[0].getName());
        assertNull(alice.searchRooms(null, "x*"));
        assertEquals("lobby", alice.getManagedRooms("*")[0].getName());
        assertNull(bob.getManagedRooms("*"));
        try {
            bob.delRoom(lobby);
            fail("room removed by a user without manage access");
        } catch (CollaborationException expected) {
        }
        // Deleting the room removes it from search and removes its ACL file.
        alice.delRoom(lobby);
        assertNull(alice.searchRooms(null, "*"));
        assertFalse(acl.exists());
        alice.close();
        bob.close();
    }

    @Test
    public void newsChannels() throws Exception {
        ConnectionFactory alice = client("alice", "alice");
        alice.login();
        Topic news = new Topic("news", "example.com");
        alice.addTopic(news);
        DestinationAccessControlList acl = alice.getDestinationACL(news);
        // A default of READ lets other users such as bob read the channel, while deleting stays
        // with alice as its manager.
        acl.setDefault(DestinationAccessControlList.READ);
        alice.setDestinationACL(acl, news);
        Events a = new Events();
        join(alice, news, a);
        Message m = msg(new TopicMsg(), news, "first post");
        alice.addMsg(m);
        assertEquals("first post", ((MessageEvent) a.next()).getMsg().getBody());

        // a later subscriber gets the stored message; only the manager deletes it
        ConnectionFactory bob = client("bob", "bob");
        bob.login();
        // The subscription is stored, so a fresh login lists the channel in topics.
        bob.subscribe(news, bob.getCurrentUser());
        bob.close();
        bob = client("bob", "bob");
        Topic[] subscribed = bob.login().topics;
        assertEquals("news", subscribed[0].getName());
        Events b = new Events();
        Connection bc = join(bob, subscribed[0], b);
        // Joining brings the post stored before bob subscribed.
        assertEquals("first post", ((MessageEvent) b.next()).getMsg().getBody());
        try {
            bob.delMsg(news, m);
            fail("a reader deleted a message");
        } catch (CollaborationException expected) {
        }
        // alice's delete reaches bob as an event carrying the deleted message's msgid.
        alice.delMsg(news, m);
        assertEquals(m.getMsgid(), ((MessageEvent) b.next()).getMsgId());
        bc.stop();
        bob.unsubscribe(news, bob.getCurrentUser());
        bob.close();
        bob = client("bob", "bob");
        // With no subscriptions left, topics is null.
        assertNull(bob.login().topics);

        alice.delTopic(news);
        assertNull(alice.searchTopics(null, "*"));
        // Deleting the channel also removes its store directory.
        assertFalse(new File(conf.getParentFile(), "db/topics/news").exists());
        alice.close();
        bob.close();
    }

    /**
     * A news channel where one post's file is unreadable: joining it brings
     * the other post, which is deleted and then no longer found.
     */
    @Test
    public void deleteBesideAnUnreadablePost() throws Exception {
        ConnectionFactory alice = client("alice", "alice");
        alice.login();
        Topic notes = new Topic("notes", "example.com");
        alice.addTopic(notes);
        Message first = msg(new TopicMsg(), notes, "first");
        alice.addMsg(first);
        Message second = msg(new TopicMsg(), notes, "second");
        alice.addMsg(second);
        File dir = new File(conf.getParentFile(), "db/topics/notes");
        // The first post's file is overwritten with zero bytes, so it can no longer be read.
        new FileOutputStream(new File(dir, first.getMsgid() + ".msg")).close();
        Events a = new Events();
        join(alice, notes, a);
        // Only the readable second post arrives on join.
        assertEquals("second", ((MessageEvent) a.next()).getMsg().getBody());
        alice.delMsg(notes, second);
        assertFalse(new File(dir, second.getMsgid() + ".msg").exists());
        try {
            // A second delete must fail with "Message Does Not Exist".
            alice.delMsg(notes, second);
            fail("a deleted message deleted again");
        } catch (CollaborationException e) {
            assertEquals("Message Does Not Exist", e.getMessage());
        }
        alice.delTopic(notes);
        alice.close();
    }

    /**
     * Collects what a client's reader thread reports, room events included.
     */
    static class Events extends ServerFixture.Events implements RoomListener {
        /**
         * Room arrivals and departures go on the inherited queue, beside messages.
         */
        public void roomUserStatusChange(RoomUserEvent e) {
            queue.add(e);
        }

        /**
         * Not needed by these tests, so nothing is queued.
         */
        public void roomStarted() {
        }
    }
}
