/*
 * Links two servers over SSL and sends an alert across the link. start() makes an RSA key pair
 * with keytool and exports its certificate as PEM. certutil creates an empty NSS database in
 * example.com's configuration directory and imports that certificate as trusted. example.org
 * starts in this JVM with the PKCS12 keystore on a fresh SSL port, and example.com runs in a child
 * JVM from that directory. start() returns once the child's log shows the login to example.org.
 */
package com.meltatra.im.server;

import static com.meltatra.im.server.ServerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.iIMQueue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A server link over SSL: the server of example.com, in its own process
 * with the NSS databases in its working directory, links through JSS to the
 * SSL port of the server of example.org (this process), and an alert crosses
 * the link.
 */
public class SslLinkTest {

    static NMS nms;

    static Process other;

    /**
     * example.com's client port, copied from ServerFixture's port before startServer; alice dials
     * it.
     */
    static int otherPort;

    /**
     * Merged output of the child JVM, polled by start() for the login line.
     */
    static File otherLog;

    @BeforeAll
    static void start() throws Exception {
        File keys = Files.createTempDirectory("iimkeys").toFile();
        File keystore = new File(keys, "keystore.p12");
        run(keys, new String[] { keytool(), "-genkeypair", "-alias", "iim", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit" });
        // The certificate is written as PEM to im2.pem in keys, because run() uses keys as the
        // working directory.
        run(keys, new String[] { keytool(), "-exportcert", "-rfc", "-alias", "iim", "-keystore", keystore.getPath(),
                "-storepass", "changeit", "-file", "im2.pem" });
        // Chosen before either configuration is written, since example.com's coserver1 host names
        // it.
        int sslPort = freePort();
        // example.com: trusts this server's certificate in its NSS databases
        File dir = config("iim_server.loglevel=NOTICE\niim_server.serverid=im1\niim_server.password=secret1"
                + "\niim_server.coserver1.host=127.0.0.1:" + sslPort
                + "\niim_server.coserver1.domain=example.org\niim_server.coserver1.usessl=true\n").getParentFile();
        otherPort = port;
        // run() works in dir, so "-d ." puts the new password-less NSS database beside iim.conf.
        run(dir, new String[] { "certutil", "-N", "-d", ".", "--empty-password" });
        // Trust flags "P,," mark the certificate as a trusted peer for SSL only.
        run(dir, new String[] { "certutil", "-A", "-d", ".", "-n", "im2", "-t", "P,,", "-i",
                new File(keys, "im2.pem").getPath() });
        // example.org serves SSL from the PKCS12 keystore on sslPort and accepts example.com
        // logging in as im1/secret1.
        nms = startServer("iim_server.domainname=example.org\niim_server.sslkeystore=" + keystore
                + "\niim_server.sslkeystore.password=changeit\niim_server.sslport=" + sslPort
                + "\niim_server.coserver1.serverid=im1\niim_server.coserver1.password=secret1"
                + "\niim_server.coserver1.domain=example.com\n");
        otherLog = new File(dir, "nms.log");
        // The child's working directory is dir, so the relative iim.conf and the NSS database "."
        // both resolve there.
        other = new ProcessBuilder(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), NMS.class.getName(), "-c", "iim.conf" })
                .directory(dir).redirectErrorStream(true).redirectOutput(otherLog).start();
        String log = "";
        // Polls up to 100 times at 200 ms, about 20 seconds; the assertion then requires the
        // example.org domain in the line and prints the whole log if it is missing.
        for (int i = 0; i < 100 && !log.contains("authenticated to outbound server"); i++) {
            Thread.sleep(200);
            log = new String(Files.readAllBytes(otherLog.toPath()));
        }
        assertTrue(log.contains("authenticated to outbound server example.org"), log);
    }

    @AfterAll
    static void end() throws Exception {
        nms.stop();
        other.destroy();
        other.waitFor();
    }

    static String keytool() {
        return new File(System.getProperty("java.home"), "bin/keytool").getPath();
    }

    /**
     * Output is read to its end before waitFor, so a chatty command cannot block on a full pipe; a
     * non-zero exit fails with that output as the message.
     */
    static void run(File dir, String[] command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    @Test
    public void alertCrossesTheSslLink() throws Exception {
        Events b = new Events();
        // bob uses the fixture's default port, the in-process example.org.
        ConnectionFactory bob = client("bob", "bob");
        join(bob, new iIMQueue(bob.login().me), b);

        ConnectionFactory alice = client(otherPort, "alice", "alice");
        alice.login();
        alice.addMsg(message(new iIMQueue("bob", "example.org"), "net/text", "hello over SSL"));
        MessageEvent e = (MessageEvent) b.next();
        assertEquals("hello over SSL", e.getMsg().getBody());
        // The sender arrives as alice's full UID on example.com.
        assertEquals("alice@example.com", e.getMsg().getFrom().getUID());
        alice.close();
        bob.close();
    }
}
