/*
 * Runs JUnit tests against one server started in-process for the whole class, driving it through
 * ConnectionFactory clients that each log in as a named user. They cover the admin and other
 * system access lists, a room's own access list, saving and reading user settings, the roster
 * files written on subscription and read back at login, and a presence list set before anyone
 * watches. The server and its lists persist between tests, so a list written by one test is what a
 * later test in the same run finds.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.Config;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Access control lists and user settings through ConnectionFactory clients,
 * against NMS started in-process over a temporary copy of the sample
 * configuration.
 */
public class AccessAndSettingsTest {

    @BeforeAll
    static void start() throws Exception {
        ServerFixture.startServer("");
    }

    @AfterAll
    static void end() {
        // Stops the shared server once, after every test of the class has run.
        NMS.get().stop();
    }

    static ConnectionFactory client(String user) throws Exception {
        // Each test user logs in with a password equal to its user name.
        ConnectionFactory cf = ServerFixture.client(user, user);
        cf.login();
        return cf;
    }

    static void denied(CollaborationException e) {
        // A refusal is expected as a CollaborationException whose message is exactly "Access
        // Denied"; any other message fails the test.
        assertEquals("Access Denied", e.getMessage());
    }

    @Test
    public void accessControlLists() throws Exception {
        ConnectionFactory admin = client("admin");
        ConnectionFactory alice = client("alice");
        ConnectionFactory bob = client("bob");
        iIMUser a = alice.getCurrentUser();

        // the admin list: read and widened by the admin, closed to others
        BooleanAccessControlList acl = admin.getAdminACL(null);
        // The admin list names the admin and has a default of false, so only named users pass it.
        assertNotNull(acl.findEntry(admin.getCurrentUser()));
        assertFalse(acl.getDefault());
        assertFalse(alice.checkAdminACL(null));
        try {
            alice.getAdminACL(null);
            fail("admin list read by a user");
        } catch (CollaborationException e) {
            denied(e);
        }
        acl.add(a);
        admin.setAdminACL(null, acl);
        // Saving the widened list gives alice the admin right at once, and with it the right to
        // read the admin list.
        assertTrue(alice.checkAdminACL(null));
        assertNotNull(alice.getAdminACL(null).findEntry(a));
        try {
            bob.setWatchACL(null, acl);
            fail("watch list set by a user");
        } catch (CollaborationException e) {
            denied(e);
        }

        // the other system lists, closed to all but the admins
        BooleanAccessControlList closed = new BooleanAccessControlList();
        // The same list, default false with no entries, is written to all five system lists.
        closed.setDefault(false);
        admin.setWatchACL(null, closed);
        admin.setTopicsAddDelACL(null, closed);
        admin.setRoomsAddDelACL(null, closed);
        admin.setSaveUserSettingsACL(null, closed);
        admin.setSendAlertsACL(null, closed);
        assertFalse(admin.getWatchACL(null).getDefault());
        assertFalse(admin.getTopicsAddDelACL(null).getDefault());
        assertFalse(admin.getRoomsAddDelACL(null).getDefault());
        assertFalse(admin.getSaveUserSettingsACL(null).getDefault());
        assertFalse(admin.getSendAlertsACL(null).getDefault());
        assertFalse(bob.checkWatchACL(null));
        assertFalse(bob.checkTopicsAddDelACL(null));
        assertFalse(bob.checkRoomsAddDelACL(null));
        assertFalse(bob.checkSaveUserSettingsACL(null));
        assertFalse(bob.checkSendAlertsACL(null));
        // Alice still passes the closed rooms list because she was put on the admin list above;
        // bob, who is on no list, fails every check.
        assertTrue(alice.checkRoomsAddDelACL(null));
        try {
            bob.addRoom(new Room("bobs", "example.com"), false);
            fail("room added without the right");
        } catch (CollaborationException e) {
            denied(e);
        }

        // a room's own list: its maker lets bob in
        Room board = new Room("board", "example.com");
        alice.addRoom(board, false);
        Destination[] d = { board };
        // Bob has not even read access to alice's new room, so an exact-name search returns null
        // for him rather than an empty array.
        assertFalse(bob.checkDestinationACL(null, d, DestinationAccessControlList.READ)[0]);
        assertNull(bob.searchRooms("example.com", "board")); // nor found by its exact name
        assertEquals("board", alice.searchRooms("example.com", "board")[0].getName());
        alice.addTopic(new Topic("minutes", "example.com"));
        assertNull(bob.searchTopics("example.com", "minutes"));
        assertEquals("minutes", alice.searchTopics("example.com", "minutes")[0].getName());
        try {
            bob.getDestinationACL(board);
            fail("room list read by a user");
        } catch (CollaborationException e) {
            denied(e);
        }
        DestinationAccessControlList dacl = alice.getDestinationACL(board);
        // The room's maker is given MANAGE on its list.
        assertEquals(DestinationAccessControlList.MANAGE, dacl.getAccess(a));
        dacl.add(bob.getCurrentUser(), DestinationAccessControlList.WRITE);
        alice.setDestinationACL(dacl, board);
        // After bob is granted WRITE, a WRITE check passes for him but a MANAGE check still fails.
        assertTrue(bob.checkDestinationACL(null, d, DestinationAccessControlList.WRITE)[0]);
        assertFalse(bob.checkDestinationACL(null, d, DestinationAccessControlList.MANAGE)[0]);
        bob.createConnection(board).start();

        admin.close();
        alice.close();
        bob.close();
    }

    @Test
    public void listWithoutADefaultLineGrantsOnlyThoseNamed() throws Exception {
        // the admin list as written by hand: the admin, and no "d:" line
        Files.write(BooleanAcl.getFile(BooleanAcl.ADMINNAME).toPath(), "u:admin\n".getBytes());
        ConnectionFactory admin = client("admin");
        ConnectionFactory bob = client("bob");
        // Without a default line the list grants only the user it names: admin passes, bob does
        // not.
        assertTrue(admin.checkAdminACL(null));
        assertFalse(bob.checkAdminACL(null));
        admin.close();
        bob.close();
    }

    @Test
    public void userSettingsAndRosters() throws Exception {
        ConnectionFactory alice = client("alice");
        iIMUser me = alice.getCurrentUser();
        Properties p = new Properties();
        p.put("color", "red");
        p.put("size", "10");
        // Saving with false replaces the stored settings, so the store holds color red and size
        // 10.
        alice.saveUserSettings(me, p, false);
        p = new Properties();
        p.put("size", "12");
        // Saving with true merges, so size becomes 12 and color stays red.
        alice.saveUserSettings(me, p, true);
        assertEquals("red", alice.getUserSettings(me).get("color"));
        assertEquals("12", alice.getUserSettings(me).get("size"));
        // Saving the size-only set again with false drops color, and size 12 is what the later
        // login reads back.
        alice.saveUserSettings(me, p, false);
        assertNull(alice.getUserSettings(me).get("color"));
        ConnectionFactory bob = client("bob");
        try {
            bob.getUserSettings(me);
            fail("settings read by another user");
        } catch (CollaborationException e) {
            denied(e);
        }
        bob.close();

        // subscriptions go to the roster files in the user's dir and come back at login
        Room club = new Room("club", "example.com");
        alice.addRoom(club, false);
        alice.subscribe(club, me);
        assertEquals("club", alice.getRooms(null)[0].getName()); // 217 without a pattern: the subscribed rooms
        Topic notes = new Topic("notes", "example.com");
        alice.addTopic(notes);
        alice.subscribe(notes, me);
        File dir = FileUserSettings.getUserRootDir(me, false);
        // The roster files hold the qualified names, room and domain joined by @.
        assertTrue(new String(Files.readAllBytes(new File(dir, "conf_roster.xml").toPath())).contains("club@example.com"));
        assertTrue(new String(Files.readAllBytes(new File(dir, "news_roster.xml").toPath())).contains("notes@example.com"));
        alice.close();
        alice = ServerFixture.client("alice", "alice");
        // A fresh login returns a Config whose rooms, topics and settings are read back from what
        // was stored.
        Config c = alice.login();
        assertEquals("club", c.rooms[0].getName());
        assertEquals("notes", c.topics[0].getName());
        assertEquals("12", c.userSettings.get("size"));
        alice.close();
    }

    /**
     * A presence list set while nobody watches holds for a later watcher:
     * admin, refused by alice's list, gets her alert but not her new status.
     */
    @Test
    public void presenceListSetWhileNobodyWatches() throws Exception {
        ConnectionFactory alice = client("alice");
        ConnectionFactory admin = client("admin");
        BooleanAccessControlList acl = new BooleanAccessControlList();
        // With the default set to true, naming admin shuts him out, as the method comment states.
        acl.setDefault(true);
        acl.add(admin.getCurrentUser());
        alice.setUserACL(null, alice.getCurrentUser(), acl);

        ServerFixture.Events w = new ServerFixture.Events();
        admin.addUserStatusListener(w);
        ServerFixture.join(admin, new iIMQueue(admin.getCurrentUser()), w);
        admin.getUserStatus(new iIMQueue("alice", "example.com"), true);
        alice.setUserStatus(UserStatus.STATUS_AWAY, "lunch");
        alice.addMsg(ServerFixture.message(new iIMQueue("admin", "example.com"), "net/text", "back soon"));
        // The first event admin receives is alice's message, so her away status did not reach him
        // before it.
        Object e = w.next();
        // The event's text is the failure message, showing which event arrived instead.
        assertTrue(e instanceof MessageEvent, e.toString());
        alice.close();
        admin.close();
    }
}
