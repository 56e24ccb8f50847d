/*
 * Starts NMS once for the class with the message archive switched on and the example provider
 * writing to a log file in a fresh temporary directory. One client session then posts a room chat
 * line, a plain alert, a poll and a news topic message. After the session closes, the test reads
 * the whole log file and checks that each kind of message left its text there. The server is
 * stopped only after all tests have run.
 */
package com.meltatra.im.server;

import static com.meltatra.im.server.ServerFixture.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.net.iIMQueue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The message archive with ExampleArchiveProvider, against NMS started
 * in-process over a temporary copy of the sample configuration.
 */
public class ArchiveTest {

    /**
     * Path the archive provider writes to. It is fixed in start before the server reads its
     * configuration, and read back by the test once the client has closed. It sits in an archive
     * subdirectory of the temporary directory, which start does not create itself.
     */
    static File log;

    @BeforeAll
    static void start() throws Exception {
        log = new File(Files.createTempDirectory("iim").toFile(), "archive/iim_msg.log");
        // These three properties go to the fixture on top of the configuration. They turn the
        // archive on, name the provider class and point its url at the log file's path.
        startServer("iim_server.msg_archive=true\n"
                + "iim_server.msg_archive.provider=com.meltatra.im.server.ExampleArchiveProvider\n"
                + "iim_server.msg_archive.url=" + log.getPath() + "\n");
    }

    @AfterAll
    static void end() {
        NMS.get().stop();
    }

    @Test
    public void chatAlertPollAndNewsGoToTheLog() throws Exception {
        ConnectionFactory alice = client("alice", "alice");
        alice.login();
        iIMQueue bob = new iIMQueue("bob", "example.com");

        Room lobby = new Room("lobby", "example.com");
        alice.addRoom(lobby, false);
        join(alice, lobby, new RoomsAndNewsTest.Events());
        alice.addMsg(RoomsAndNewsTest.msg(new RoomMsg(), lobby, "chat line"));
        // bob is addressed here but never logged in. The log is still expected to hold both this
        // alert and the poll sent to him.
        alice.addMsg(message(bob, "text/plain", "alert line"));
        Hashtable body = new Hashtable();
        // The poll's answers go in as a Vector under BODY. The subject set below is what the log
        // shows after "Question:".
        body.put("BODY", new Vector(Arrays.asList(new String[] { "yes", "no" })));
        QueueMsg poll = message(bob, "net/poll", body);
        poll.setSubject("Lunch?");
        poll.setArchive(true);
        alice.addMsg(poll);
        Topic news = new Topic("news", "example.com");
        alice.addTopic(news);
        alice.addMsg(RoomsAndNewsTest.msg(new TopicMsg(), news, "news line"));
        alice.getRooms(null); // a round trip: the server is done with the commands before
        alice.close();

        // Each assert passes the whole log text as its message, so a failure shows what the
        // archive actually wrote.
        String s = new String(Files.readAllBytes(log.toPath()));
        assertTrue(s.contains("MESSAGE(alice@example.com <"), s);
        assertTrue(s.contains("\n    alice@example.com <"), s); // the room's ACL
        assertTrue(s.contains("chat line"), s);
        assertTrue(s.contains("alert line"), s);
        assertTrue(s.contains("Question: Lunch?"), s);
        assertTrue(s.contains("News Message Received"), s);
        assertTrue(s.contains("news line"), s);
    }
}
