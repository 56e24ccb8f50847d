/*
 * Three tests share one NMS configured with NOTICE logging, a one second client timeout, an SMTP
 * server address pointing at an embedded GreenMail server, and an external converter shell script
 * that upper-cases a file. The server's log output goes into an in-memory buffer so a test can
 * scan it for statistics lines. One test sends an HTML alert with two attachments and expects them
 * converted; another stores mail forwarding settings for bob, alerts him while offline and
 * inspects the mail; the third waits for a cumulative statistics line with all counts positive.
 */
package com.meltatra.im.server;

import static com.meltatra.im.server.ServerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Document conversion, mail forwarding of offline alerts and the STATS log
 * lines, against NMS started in-process over a temporary copy of the sample
 * configuration with a converter command, a GreenMail SMTP server and a one
 * second housekeeping period.
 */
public class ConversionMailStatsTest {

    /**
     * Kept so that end can stop the instance started in start.
     */
    static NMS nms;

    static GreenMail smtp;

    /**
     * Collects everything Log.out prints once start redirects it; statsAfter searches it from a
     * recorded offset.
     */
    static ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        // %i and %o in the command become $1 and $2 of the script. The test expects upper-cased
        // attachment bytes both from the .doc branch and from the in-place branch.
        File script = File.createTempFile("upper", ".sh");
        // first more output than a pipe holds; .doc: exit(-1), the converted document is in the
        // output file; others are converted in place (exit 0)
        append(script, "head -c 100000 /dev/zero\ntr a-z A-Z < \"$1\" > \"$2\"\n"
                + "case \"$1\" in *.doc) exit 255;; esac\nmv \"$2\" \"$1\"\n");
        // freePort picks the SMTP port on loopback; the same port is read back below to build
        // iim.smtpserver.
        smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // The redirect happens before startServer, so the server's lines from start-up on land in
        // the buffer; autoflush is on.
        Log.out.setPrintStream(new PrintStream(log, true));
        nms = startServer("iim_server.loglevel=NOTICE\niim_server.clienttimeout=1"
                + "\niim.smtpserver=127.0.0.1:" + smtp.getSmtp().getPort()
                + "\niim_server.conversion.external.command=sh " + script.getPath() + " %i %o\n");
    }

    @AfterAll
    static void end() {
        nms.stop();
        smtp.stop();
        Log.out.setPrintStream(System.out);
        // Undoes the redirect and lowers the shared log's level again for whatever runs after this
        // class in the same JVM.
        Log.out.setLogLevel(Log.ERROR);
    }

    @Test
    public void attachmentIsConvertedBeforeDelivery() throws Exception {
        Events a = new Events();
        ConnectionFactory alice = client("alice", "alice");
        alice.login();
        alice.addMsgStatusListener(a);
        Events b = new Events();
        ConnectionFactory bob = client("bob", "bob");
        // bob joins his own queue, so alerts addressed to him arrive on b.
        join(bob, new iIMQueue(bob.login().me), b);

        File other = File.createTempFile("note", ".doc"); // another's file by the attachment's name
        Files.write(other.toPath(), "keep me".getBytes());
        Hashtable files = new Hashtable();
        files.put(other.getName(), "minutes of today".getBytes());
        files.put("memo.odt", "memo".getBytes());
        Hashtable body = new Hashtable();
        body.put("BODY", "<html>see the note</html>");
        body.put("FILES", files);
        alice.addMsg(message(new iIMQueue("bob", "example.com"), "net/htmlex", body));
        QueueMsg got = (QueueMsg) ((MessageEvent) b.next()).getMsg();
        Map attachments = got.getAttachments();
        // "minutes of today" in the .doc file comes back as "MINUTES OF TODAY"; memo.odt goes
        // through the in-place branch and comes back as "MEMO".
        assertEquals("MINUTES OF TODAY", new String((byte[]) attachments.get(other.getName())));
        assertEquals("MEMO", new String((byte[]) attachments.get("memo.odt")));
        // The converter worked on its own copy: the file in the temp directory that has the
        // attachment's name still holds "keep me".
        assertEquals("keep me", new String(Files.readAllBytes(other.toPath())));
        other.delete();
        // Only attachments are converted; the HTML body is delivered as sent.
        assertEquals("<html>see the note</html>", ((Hashtable) got.getBody()).get("BODY"));
        assertEquals(MessageStatusEvent.MSGSENT, ((MessageStatusEvent) a.next()).getStatus());
        bob.close();
        alice.close();
    }

    @Test
    public void offlineAlertIsForwardedByMail() throws Exception {
        ConnectionFactory bob = client("bob", "bob");
        Properties p = new Properties();
        p.put("forward.email", "true");
        p.put("forward.email.addr", "bob@mail.example.com");
        // bob stores forwarding on with a target address and then logs out, so the alert below
        // finds him offline.
        bob.saveUserSettings(bob.login().me, p, true);
        bob.close();

        Events a = new Events();
        ConnectionFactory alice = client("alice", "alice");
        alice.login();
        alice.addMsgStatusListener(a);
        QueueMsg m = message(new iIMQueue("bob", "example.com"), "net/text", "call me");
        m.setSubject("Call");
        alice.addMsg(m);
        // alice is told that bob was offline but the alert was forwarded.
        assertEquals(MessageStatusEvent.MSGOFFLINEBUTFORWARDED, ((MessageStatusEvent) a.next()).getStatus());
        // Waits up to ten seconds for one mail to reach GreenMail.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("bob@mail.example.com", mail.getAllRecipients()[0].toString());
        assertEquals("Call", mail.getSubject());
        assertTrue(mail.getFrom()[0].toString().contains("alice@example.com"));
        // The mail carries the alert's subject, alice's address in From, and the alert text as its
        // body.
        assertEquals("call me", GreenMailUtil.getBody(mail).trim());

        // Saves forwarding as off again, so later alerts to offline bob are not mailed.
        p.put("forward.email", "false");
        bob = client("bob", "bob");
        bob.saveUserSettings(bob.login().me, p, true);
        bob.close();
        alice.close();
    }

    @Test
    public void statsLinesCountSessionsPresenceRoomsAndJoins() throws Exception {
        ConnectionFactory alice = client("alice", "alice");
        alice.login();
        ConnectionFactory bob = client("bob", "bob");
        bob.login();
        // The two logins, this status lookup, the status change, the new room and the started room
        // connection each give the STATS_CUMUL line something to count.
        alice.getUserStatus(new iIMQueue("bob", "example.com"), true);
        bob.setUserStatus(UserStatus.STATUS_AWAY, "out");
        Room r = new Room("stats", "example.com");
        alice.addRoom(r, true);
        alice.createConnection(r).start();
        // the next period's line: every count of this period is in it
        int from = log.size();
        String cumul = null;
        long end = System.currentTimeMillis() + 10000;
        while (cumul == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            cumul = statsAfter(from);
        }
        bob.close();
        alice.close();
        // Each of the four counts must be a positive integer with no leading zero, for example
        // "STATS_CUMUL| sessions 2 presence 3 rooms 1 joins 1".
        assertTrue(cumul.matches("STATS_CUMUL\\| sessions [1-9]\\d* presence [1-9]\\d* rooms [1-9]\\d* joins [1-9]\\d*"),
                cumul);
    }

    /**
     * The first STATS_CUMUL line written after offset, or null.
     */
    static String statsAfter(int offset) {
        // Decodes the buffer, drops the text before offset and splits the rest into lines. A match
        // is cut from where the tag starts, so any prefix Log writes before it is dropped; trim
        // removes trailing whitespace such as a carriage return.
        String[] lines = log.toString().substring(offset).split("\n");
        for (int i = 0; i < lines.length; i++) {
            int n = lines[i].indexOf("STATS_CUMUL|");
            if (n >= 0) {
                return lines[i].substring(n).trim();
            }
        }
        return null;
    }
}
