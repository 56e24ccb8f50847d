package com.meltatra.im.server;

import static com.meltatra.im.server.ServerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.stubs.PortalSearchServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The portal search archive: IMPSArchive writes a record for a chat, an
 * alert, a poll and a news post to its test file in test mode, and posts
 * them to the portal search stand-in otherwise.
 */
public class PortalArchiveTest {

    /**
     * Archiving on and automatic, with IMPSArchive as its provider; each test appends its mode
     * lines after these.
     */
    static final String ARCHIVE = "iim_server.msg_archive=true\niim_server.msg_archive.auto=true\n"
            + "iim_server.msg_archive.provider=com.meltatra.im.server.IMPSArchive\niim_arch.submit_timer=1\n";

    /**
     * Set by each test and stopped by end after it.
     */
    static NMS nms;

    @AfterEach
    void end() {
        nms.stop();
    }

    @Test
    public void testModeWritesRecords() throws Exception {
        // In test mode, records are appended to this file rather than posted.
        File out = File.createTempFile("soif", ".txt");
        nms = startServer(ARCHIVE + "iim_arch.test=true\niim_arch.test_file=" + out + "\n");
        chatAlertPollNews("test");
        String records = "";
        // The loop ends as soon as all four records are there. The assertion repeats the check and
        // prints what was read on failure.
        for (int i = 0; i < 50 && !all(records, "test"); i++) {
            Thread.sleep(200);
            records = new String(Files.readAllBytes(out.toPath()));
        }
        assertTrue(all(records, "test"), records);
    }

    @Test
    public void submitModePostsToThePortal() throws Exception {
        PortalSearchServer portal = new PortalSearchServer(0);
        nms = startServer(ARCHIVE + "iim_arch.portal.search=http://127.0.0.1:"
                + portal.getPort() + "/search\n");
        chatAlertPollNews("submit");
        String records = "";
        for (int i = 0; i < 50 && !all(records, "submit"); i++) {
            Thread.sleep(200);
            records = portal(portal);
        }
        portal.stop();
        assertTrue(all(records, "submit"), records);
    }

    /**
     * Markup in a display name and in a plain-text chat line is archived as
     * text.
     */
    @Test
    public void markupIsArchivedAsText() throws Exception {
        File out = File.createTempFile("soif", ".txt");
        // config is used instead of startServer, because carol must be added to users.cfg before
        // the server reads it.
        File conf = config(ARCHIVE + "iim_arch.test=true\niim_arch.test_file=" + out + "\n");
        // carol's display name carries italic tags.
        append(new File(conf.getParentFile(), "users.cfg"), "carol:carol:Carol <i>C</i>:staff\n");
        NMS.main(new String[] { "-c", conf.getPath() });
        nms = NMS.get();
        ConnectionFactory carol = client("carol", "carol");
        carol.login();
        ConnectionFactory bob = client("bob", "bob");
        bob.login();
        Room room = new Room("markup", "example.com");
        carol.addRoom(room, true);
        carol.createConnection(room).start();
        bob.createConnection(room).start();
        // Waits for the room's first record to be sent, so the line below is not caught in a
        // record already on its way.
        awaitRecordSent(room);
        RoomMsg said = new RoomMsg();
        said.addTo(room);
        said.setContentType("net/text");
        said.setBody("1 < 2 <b>bold</b>");
        carol.addMsg(said);
        String records = "";
        for (int i = 0; i < 50 && !records.contains("bold"); i++) {
            Thread.sleep(200);
            records = new String(Files.readAllBytes(out.toPath()));
        }
        carol.close();
        bob.close();
        // Each < and > in both the display name and the chat line must come out as &lt; and &gt;.
        assertTrue(records.contains("Carol &lt;i&gt;C&lt;/i&gt;"), records);
        assertTrue(records.contains("1 &lt; 2 &lt;b&gt;bold&lt;/b&gt;"), records);
    }

    /**
     * bob answers alice's poll after the archive let go of it: the answer
     * is added to the poll's record on the portal.
     */
    @Test
    public void lateAnswerJoinsThePollRecord() throws Exception {
        PortalSearchServer portal = new PortalSearchServer(0);
        // poll.maxwaittime=0 is set, and the loop below waits until the poll is on the portal and
        // gone from htArchiveData, so bob's answer comes after the archive let go.
        nms = startServer(ARCHIVE + "iim_arch.poll.maxwaittime=0\niim_arch.portal.search=http://127.0.0.1:"
                + portal.getPort() + "/search\n");
        ConnectionFactory alice = client("alice", "alice");
        alice.login();
        ConnectionFactory bob = client("bob", "bob");
        bob.login();
        Hashtable body = new Hashtable();
        body.put("BODY", new Vector(Arrays.asList(new String[] { "yes", "no" })));
        QueueMsg poll = message(new iIMQueue("bob", "example.com"), "net/poll", body);
        poll.setSubject("lunch?");
        alice.addMsg(poll);
        // Both must hold before leaving: the subject is on the portal, and the poll's msgid is no
        // longer a key in htArchiveData.
        for (int i = 0; i < 50 && (!portal(portal).contains("lunch?") || IMPSArchive.htArchiveData.containsKey(poll.getMsgid())); i++) {
            Thread.sleep(200);
        }
        QueueMsg answer = message(new iIMQueue("alice", "example.com"), "net/pollreply", "yes please");
        answer.setCorrelationMsgId(poll.getMsgid());
        bob.addMsg(answer);
        String records = "";
        for (int i = 0; i < 50 && !records.contains("yes please"); i++) {
            Thread.sleep(200);
            records = portal(portal);
        }
        alice.close();
        bob.close();
        portal.stop();
        // The single record read must hold both the poll's subject and the late answer.
        assertTrue(records.contains("lunch?") && records.contains("yes please"), records);
    }

    /**
     * Waits until the archive has sent the room's record, before a line is said in it: a line
     * written while a record is being sent goes out only with the record's next change.
     */
    static void awaitRecordSent(Room room) throws Exception {
        // The record stays null until the archive makes an entry for the room. Waiting continues
        // while it is null or dirty, up to 50 × 100 ms, and the method returns without failing if
        // the time runs out.
        ArchiveData record = null;
        for (int i = 0; i < 50 && (record == null || record.dirty); i++) {
            Thread.sleep(100);
            record = (ArchiveData) IMPSArchive.htArchiveData.get(room.getFQName());
        }
    }

    /** What the portal stand-in holds. */
    static String portal(PortalSearchServer portal) throws Exception {
        InputStream in = new URL("http://127.0.0.1:" + portal.getPort() + "/").openStream();
        String records = new String(in.readAllBytes());
        in.close();
        return records;
    }

    /**
     * A record for each of the chat, alert, poll and news post.
     */
    static boolean all(String records, String word) {
        // Each record's text is a kind followed by the test's word; with word "test", the poll
        // subject is "poll test".
        String[] kinds = { "chat", "alert", "poll", "news" };
        for (int i = 0; i < kinds.length; i++) {
            if (!records.contains(kinds[i] + " " + word)) {
                return false;
            }
        }
        // The room's scope is named after the room, chat-<word>, while the alert, poll and news
        // scopes are checked only by their prefixes.
        return records.contains("scope=chat-" + word) && records.contains("scope=Alert.")
                && records.contains("scope=Poll.") && records.contains("scope=News.");
    }

    /**
     * alice opens a chat with bob and says hello, sends him an alert and a
     * poll, and posts to a news channel; then waits for the archive's timer.
     */
    static void chatAlertPollNews(String word) throws Exception {
        ConnectionFactory alice = client("alice", "alice");
        alice.login();
        Events status = new Events();
        alice.addMsgStatusListener(status);
        ConnectionFactory bob = client("bob", "bob");
        bob.login();

        // The room name chat-<word> is the scope that all looks for.
        Room room = new Room("chat-" + word, "example.com");
        alice.addRoom(room, true);
        alice.createConnection(room).start();
        bob.createConnection(room).start();
        awaitRecordSent(room);
        RoomMsg said = new RoomMsg();
        said.addTo(room);
        said.setContentType("net/text");
        said.setBody("chat " + word);
        alice.addMsg(said);

        // A plain net/text message to a user is the alert.
        alice.addMsg(message(new iIMQueue("bob", "example.com"), "net/text", "alert " + word));
        Hashtable body = new Hashtable();
        body.put("BODY", new Vector(Arrays.asList(new String[] { "yes", "no" })));
        QueueMsg poll = message(new iIMQueue("bob", "example.com"), "net/poll", body);
        poll.setSubject("poll " + word);
        alice.addMsg(poll);

        Topic topic = new Topic("news-" + word, "example.com");
        alice.addTopic(topic);
        alice.createConnection(topic).start();
        TopicMsg post = new TopicMsg();
        post.addTo(topic);
        post.setContentType("net/text");
        post.setBody("news " + word);
        alice.addMsg(post);
        MessageStatusEvent e;
        // Status events for the earlier messages may come first, so they are skipped until the one
        // for the news post. alice closes only after that post's status is read.
        do {
            e = (MessageStatusEvent) status.next();
        } while (!e.getMsgid().equals(post.getMsgid()));
        assertEquals(MessageStatusEvent.MSGSENT, e.getStatus());
        alice.close();
        bob.close();
    }
}
