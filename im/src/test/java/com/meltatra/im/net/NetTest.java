/*
 * Exercises the client network package from four sides. Principals must be equal by UID ignoring
 * case, including when used as ACL entries and hash keys. The trust manager must obey a
 * CertificateVerify answer. A login against a loopback peer that drops the connection must fail
 * with a CollaborationException. File parts must map onto a QueueMsg's content type, body and
 * attachments. Only the login test uses a socket, with a scripted server thread on a free port;
 * the other tests run without network.
 */
package com.meltatra.im.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.MessagePart;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Principal identity, certificate trust, login and message parts in com.meltatra.im.net.
 */
public class NetTest {

    @Test
    public void principalsAreEqualByUidIgnoringCase() {
        // The second user differs only in the case of name and domain and has a null display name,
        // yet must be equal with the same hash code.
        iIMUser alice = new iIMUser("Alice", "Example.com", "Alice A.");
        iIMUser sameAlice = new iIMUser("alice", "example.com", null);
        assertEquals(alice, sameAlice);
        assertEquals(alice.hashCode(), sameAlice.hashCode());
        assertFalse(alice.equals(new iIMUser("bob", "example.com", null)));
        // A group with the same name and domain is not equal to a user, so the principal's kind
        // counts in equality.
        assertFalse(alice.equals(new iIMGroup("alice", "example.com", null)));
        // With a null domain the UID is the bare name.
        assertEquals("eng", new iIMGroup("eng", null, null).getUID());

        // the ACL finds a user by an equal principal
        BooleanAccessControlList acl = new BooleanAccessControlList();
        acl.add(alice);
        // The ACL holds the alice object, but a distinct equal principal must still be granted;
        // the realm argument may be null.
        assertTrue(acl.getAccess(sameAlice, null));
        assertFalse(acl.getAccess(new iIMUser("bob", "example.com", null), null));

        // a user's queue has the user's UID, with no prefix
        assertEquals("Alice@Example.com", new iIMQueue(alice).getUID());
        assertEquals("bob@example.com", new iIMQueue("bob", "example.com").getUID());

        // equal destinations are one key
        HashSet rooms = new HashSet();
        rooms.add(new Room("lobby", "example.com"));
        assertTrue(rooms.contains(new Room("lobby@example.com")));
    }

    @Test
    public void trustManagerFollowsVerifier() throws Exception {
        // An empty chain is enough because both verifiers answer without looking at the
        // certificates.
        X509Certificate[] chain = new X509Certificate[0];

        // built the way SSLConnectionFactory does it, by name
        Class c = SSLConnectionFactory.getX509TrustManagerClass();
        // Loaded by class and built through its CertificateVerify constructor, so a changed
        // constructor signature fails here as it would in the factory.
        JavaxX509TrustManager accepting = (JavaxX509TrustManager) c
                .getConstructor(new Class[] { CertificateVerify.class })
                .newInstance(new Object[] { verifier(true) });
        // getSocketFactory takes no arguments, hence the null parameter and argument arrays.
        assertNotNull((SSLSocketFactory) c.getMethod("getSocketFactory", null).invoke(accepting, null));
        // With an accepting verifier this returns without throwing.
        accepting.checkServerTrusted(chain, "RSA");

        // A false answer from the verifier must surface as CertificateException.
        JavaxX509TrustManager refusing = new JavaxX509TrustManager(verifier(false));
        try {
            refusing.checkServerTrusted(chain, "RSA");
            fail("chain refused by the verifier was trusted");
        } catch (CertificateException expected) {
        }
    }

    @Test
    @Timeout(60)
    public void loginLostWithTheConnectionIsACollaborationError() throws Exception {
        // a server that greets, answers the hello, and drops the connection on the login
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread peer = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                    CommandToNet c2n = new CommandToNet();
                    // The peer speaks first with HELLO, reads the client's hello, replies ok with
                    // code 0, then reads the login and closes without answering it.
                    c2n.sendCommand(out, Command.create(Command.HELLO, "3.0", "7.0", ConnectionFactory.VERSION, ""));
                    c2n.readCommand(in);
                    c2n.sendCommand(out, Command.createReply(Command.HELLO, 0, "ok", null));
                    c2n.readCommand(in);
                    // Closing here, with the login unanswered, is what the client must report as
                    // an error.
                    s.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        peer.start();
        Properties p = new Properties();
        // The server address is given as host:port, pointing the factory at the loopback peer.
        p.put(ConnectionFactory.NMS, "127.0.0.1:" + server.getLocalPort());
        p.put(ConnectionFactory.USER, "alice");
        p.put(ConnectionFactory.PASS, "alice");
        ConnectionFactory cf = new ConnectionFactory(p);
        cf.connect();
        try {
            // The dropped connection must reach the caller as CollaborationException, not as
            // another exception type or a hang.
            cf.login();
            fail("login without a reply");
        } catch (CollaborationException expected) {
        }
        server.close();
    }

    @Test
    public void messagePartsKeepTextAndFiles() throws Exception {
        // a file added to an html, chat or url message is its attachment, and the text stays
        Object[][] bodies = { { "net/html", "hi" }, { "net/chat", "hi" }, { "net/url", new URL("http://example.com/") } };
        QueueMsg m = null;
        for (int i = 0; i < bodies.length; i++) {
            m = new QueueMsg();
            m.setContentType((String) bodies[i][0]);
            m.setBody(bodies[i][1]);
            BaseMessageImpl b = new BaseMessageImpl(m);
            b.addPart(new MessagePartImpl(b, m, "a.txt", "abc".getBytes()));
            // Adding a file part appends "ex" to the content type, for example "net/chat" becomes
            // "net/chatex".
            assertEquals(bodies[i][0] + "ex", m.getContentType());
            assertEquals(bodies[i][1].toString(), Message.toString(m));
            // The attachment is keyed by the part's file name and holds its bytes.
            assertEquals("abc", new String((byte[]) m.getAttachments().get("a.txt")));
        }

        // content read from a stream to its end, also past a moment with nothing available, and cleared
        MessagePart file = (MessagePart) new BaseMessageImpl(m).getParts()[1];
        // With a null charset the file part stores the raw bytes, replacing "abc".
        file.setContent(twoPieces(), null);
        assertEquals("Hello world", new String((byte[]) m.getAttachments().get("a.txt")));
        m = new QueueMsg();
        m.setContentType("net/text");
        BaseMessageImpl text = new BaseMessageImpl(m);
        // For a text message the stream is decoded as UTF-8 into the body.
        text.setContent(twoPieces(), "UTF-8");
        assertEquals("Hello world", m.getBody());
        // clearContent must leave an empty string, not null, and a size of 0.
        text.clearContent();
        assertEquals("", text.getContent());
        assertEquals(0, text.getSize());
    }

    /** A stream with nothing available between its two pieces, as a network stream may be. */
    private static InputStream twoPieces() {
        // SequenceInputStream reports 0 available at the end of the first piece, so a reader that
        // stops on available() would get only "Hello ".
        return new SequenceInputStream(new ByteArrayInputStream("Hello ".getBytes()),
                new ByteArrayInputStream("world".getBytes()));
    }

    /**
     * Answers the same value for any chain, which lets each test choose trust or refusal.
     */
    private static CertificateVerify verifier(final boolean answer) {
        return new CertificateVerify() {
            public boolean doYouTrustCertificate(X509Certificate[] certs) {
                return answer;
            }
        };
    }
}
