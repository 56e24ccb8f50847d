/*
 * Tests the server's command-line tools, each in its own JVM so its exit code and standard input
 * can be used. start() runs a loopback SMTP server and generates a keystore with keytool. It then
 * starts NMS on a configuration naming its SSL port, that keystore and the SMTP server. java() and
 * run() launch a tool from bin/ beside the configuration and store its merged output in the static
 * output for the assertions. The tests run in @Order; the NT service test stops the server and so
 * comes last.
 */
package com.meltatra.im.server;

import static com.meltatra.im.server.ServerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The server's tools: Monitor and MigrateAcl run as their own programs (a JVM
 * each, for the exit code and standard input) against an NMS started here
 * over a temporary copy of the sample configuration, with its SSL port and
 * a loopback SMTP server named in iim.conf; the NT service events stop it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ToolsTest {

    /**
     * Parent of the configuration directory; holds bin/, out.txt and instance/.
     */
    static File dir;

    static NMS nms;

    static GreenMail smtp;

    /**
     * deadPort is reserved but nothing listens on it, so connecting there is refused.
     */
    static int sslPort, deadPort;

    /**
     * Merged output of the most recent run(), read by the assertions after each tool call.
     */
    static String output;

    @BeforeAll
    static void start() throws Exception {
        smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        sslPort = freePort();
        deadPort = freePort();
        // Points at the configuration directory, since getParentFile() drops iim.conf.
        File config = config("iim_server.sslport=" + sslPort
                + "\niim_server.sslkeystore=keystore.p12\niim_server.sslkeystore.password=changeit"
                + "\niim.smtpserver=127.0.0.1:" + smtp.getSmtp().getPort() + "\n").getParentFile();
        dir = config.getParentFile();
        // bin/ is every tool's working directory, so a relative ../config/iim.conf reaches this
        // test's configuration.
        new File(dir, "bin").mkdir();
        // keytool writes keystore.p12 into the configuration directory before NMS.main starts the
        // server that names it; the certificate is valid for 2 days.
        assertEquals(0, run(new String[] { System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "iim", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", new File(config, "keystore.p12").getPath(), "-storepass",
                "changeit" }, null), output);
        NMS.main(new String[] { "-c", new File(config, "iim.conf").getPath() });
        nms = NMS.get();
        assertTrue(nms.isRunning());
    }

    @AfterAll
    static void end() {
        nms.stop();
        smtp.stop();
    }

    @Test
    @Order(1)
    public void monitorConnectOnlyExitsZeroWhenTheServerAnswers() throws Exception {
        // A server that answers gives exit 0; the refused deadPort must give a non-zero exit and a
        // ConnectException in the output.
        assertEquals(0, monitor(null, null, "--nologin -t 0 -s 127.0.0.1:" + port), output);
        assertNotEquals(0, monitor(null, null, "--nologin -t 0 -s 127.0.0.1:" + deadPort));
        assertTrue(output.contains("ConnectException"), output);
    }

    @Test
    @Order(2)
    public void monitorLoginChecksThePassword() throws Exception {
        // Standard input supplies the user name and password lines; a wrong password must exit
        // non-zero with an AuthenticationException.
        assertEquals(0, monitor("alice\nalice\n", null, "-t 0 -s 127.0.0.1:" + port), output);
        assertNotEquals(0, monitor("alice\nnope\n", null, "-t 0 -s 127.0.0.1:" + port));
        assertTrue(output.contains("AuthenticationException"), output);
    }

    @Test
    @Order(3)
    public void monitorOverSslTrustsTheDefaultTrustStore() throws Exception {
        // The server's own keystore serves as the trust store, so its self-signed certificate is
        // trusted.
        String[] trust = { "-Djavax.net.ssl.trustStore=" + new File(dir, "config/keystore.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit" };
        assertEquals(0, monitor("alice\nalice\n", trust, "--ssl -t 0 -s 127.0.0.1:" + sslPort), output);
        assertEquals(0, monitor(null, trust, "--ssl --nologin -t 0 -s 127.0.0.1:" + sslPort), output);
        // the JDK's own trust store does not know the server's certificate
        assertNotEquals(0, monitor("alice\nalice\n", null, "--ssl -t 0 -s 127.0.0.1:" + sslPort));
    }

    @Test
    @Order(4)
    public void monitorMailsTheFailedCheck() throws Exception {
        // With -m a failed check is mailed; the recipient, the subject naming host:port and the
        // ConnectException in the body are checked.
        assertNotEquals(0, monitor(null, null, "--nologin -t 0 -s 127.0.0.1:" + deadPort + " -m ops@example.com"));
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertEquals("ops@example.com", m.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("IM server outage: 127.0.0.1:" + deadPort, m.getSubject());
        assertTrue(((String) m.getContent()).contains("java.net.ConnectException"), (String) m.getContent());
    }

    @Test
    @Order(5)
    public void monitorWithAPeriodWaitsItAfterAFailedCheck() throws Exception {
        // Counts mails first, since the previous test already left one.
        int mails = smtp.getReceivedMessages().length;
        // Started directly rather than through run(), because with a 10-second period it keeps
        // running; its output is discarded.
        Process p = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "com.meltatra.im.server.Monitor", "--nologin", "-t", "10",
                "-s", "127.0.0.1:" + deadPort, "-m", "ops@example.com" }).directory(new File(dir, "bin"))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            assertTrue(smtp.waitForIncomingEmail(20000, mails + 1));
            // Three seconds after the first mail no second mail may exist, since the next check is
            // 10 seconds away.
            Thread.sleep(3000);
            assertEquals(mails + 1, smtp.getReceivedMessages().length); // the next check is 10 s away
        } finally {
            // Killed in finally so the looping monitor never outlives the test.
            p.destroyForcibly();
        }
    }

    @Test
    @Order(5)
    public void migrateAclTurnsTheFilesIntoPoliciesAndRoles() throws Exception {
        // In-memory LDAP rooted at o=example.com; listening port 0 lets the system choose one,
        // read back by getListenPort().
        InMemoryDirectoryServerConfig lc = new InMemoryDirectoryServerConfig("o=example.com");
        lc.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"),
                0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(lc);
        // true clears any existing entries before loading people.ldif.
        ldap.importFromLDIF(true, new File("src/test/resources/tools/people.ldif"));
        ldap.startListening();
        File config = new File(dir, "instance/config");
        config.mkdirs();
        copy(new File("config"), config);
        // Replaces sysTopicsAdd.acl with one user, one group and a default line, which the
        // found-DN assertions below look for.
        new File(config, "acls/sysTopicsAdd.acl").delete();
        append(new File(config, "acls/sysTopicsAdd.acl"), "u:alice\ng:cn=staff,o=example.com\nd:false\n");
        File conf = new File(config, "iim.conf");
        // The instance directory, LDAP host and identity admin credentials are appended to the
        // copied iim.conf.
        append(conf, "iim.instancedir=" + config.getParent() + "\niim_server.loglevel=DEBUG\niim_ldap.host=127.0.0.1:"
                + ldap.getListenPort() + "\niim_ldap.searchbase=o=example.com\n"
                + "iim.identity.admindn=uid=amAdmin,ou=People,o=example.com\niim.identity.adminpassword=secret\n");
        String[] directory = { "-Dim.stubs.directory=" + new File("src/test/resources/tools/directory.properties")
                .getAbsolutePath() };
        try {
            assertEquals(0, java(null, directory, "MigrateAcl -c " + conf), output);
        } finally {
            // The LDAP server is shut down even if the tool fails.
            ldap.shutDown(true);
        }
        assertTrue(output.contains("IMDefaultRule (SunIM, default) {sunIMAllowNewsManage=[deny]"), output);
        assertTrue(output.contains("PresenceDefaultRule (SunPresence, default) {sunPresenceAllowAccess=[allow]}"),
                output);
        assertTrue(output.contains("Found userDN: uid=alice,ou=People,o=example.com"), output);
        assertTrue(output.contains("Found groupDN: cn=staff,o=example.com"), output);
        assertTrue(output.contains("Found userDN: uid=admin,ou=People,o=example.com"), output);
        assertFalse(output.contains("exception"), output); // each role took its users

        // With the identity policy store set, a second run finds nothing to do and reports
        // "already migrated".
        append(conf, "iim.policy.store=identity\n");
        assertEquals(0, java(null, null, "MigrateAcl -c " + conf), output);
        assertTrue(output.contains("already migrated"), output);
    }

    @Test
    @Order(6)
    public void ntServiceStopEventStopsTheServer() throws Exception {
        NTServiceEventManager.getInstance().dispatchSCMEvent(2); // pause: ignored
        assertTrue(nms.isRunning());
        // Code 1 stops the server, and the exit status waited for is 1.
        NTServiceEventManager.getInstance().dispatchSCMEvent(1);
        assertFalse(nms.isRunning());
        assertEquals(1, NTServiceEventManager.getInstance().doWaitForExitStatus());
    }

    static int monitor(String input, String[] jvm, String args) throws Exception {
        return java(input, jvm, "Monitor " + args);
    }

    /**
     * Runs a tool of this package in its own JVM, in bin/ beside the
     * configuration (so ../config/iim.conf is the test's), and keeps its output.
     */
    static int java(String input, String[] jvm, String toolAndArgs) throws Exception {
        // Command order: java, classpath, optional JVM options, then the class name and its
        // arguments split on single spaces, so no argument may contain a space.
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        if (jvm != null) {
            cmd.addAll(Arrays.asList(jvm));
        }
        cmd.addAll(Arrays.asList(("com.meltatra.im.server." + toolAndArgs).split(" ")));
        return run((String[]) cmd.toArray(new String[0]), input);
    }

    /**
     * Output goes to out.txt in dir; stdin is closed even without input, so a tool reading it sees
     * end of input.
     */
    static int run(String[] cmd, String input) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(new File(dir, "bin"));
        pb.redirectErrorStream(true);
        File out = new File(dir, "out.txt");
        pb.redirectOutput(out);
        Process p = pb.start();
        OutputStream in = p.getOutputStream();
        if (input != null) {
            in.write(input.getBytes());
        }
        in.close();
        // Waits at most 60 seconds and kills the process either way; output is read before the
        // assertion, so a timeout message shows what the tool printed.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        output = new String(Files.readAllBytes(out.toPath()));
        assertTrue(ended, "still running: " + output);
        return p.exitValue();
    }
}
