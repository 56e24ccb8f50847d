package unnamed;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.MsgStatusListener;
import com.meltatra.im.server.NMS;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One message server (NMS) for the client's tests, started in-process once per JVM on a free
 * port over a temporary copy of the server's sample configuration (users alice, bob, admin;
 * password = user name; domain example.com).
 */
final class TestServer {

    static {
        // the tests that make mouse events load this class before a window shows: MouseEvent is
        // set up here, as made first on the event thread while the X event thread made one for a
        // window under the pointer, the two threads could wait on each other
        MouseEvent.getMouseModifiersText(0);
    }

    /**
     * 0 means no server yet. It is set only after NMS.main returns, so a failed start lets the
     * next call try again in a new temporary directory.
     */
    private static int port = 0;
    private static String conf;

    /**
     * synchronized so that tests calling at once start a single server.
     */
    static synchronized int port() throws Exception {
        if (port != 0)
            return port;
        File dir = Files.createTempDirectory("iim").toFile();
        // The path is relative to the working directory, so the tests must run from the client
        // directory.
        copy(new File("../server/config"), dir);
        int p = freePort();
        // Opened in append mode: these lines come after the sample configuration's own settings.
        FileWriter w = new FileWriter(new File(dir, "iim.conf"), true);
        w.write("\niim_server.port=" + p + "\niim_server.multiplexor.port=" + freePort()
                + "\niim_server.loglevel=FATAL\n");
        w.close();
        conf = new File(dir, "iim.conf").getPath();
        // conf is set before the start, because start() reuses it after a stop().
        NMS.main(new String[] { "-c", conf });
        port = p;
        return port;
    }

    /** Stops the server; start starts it again on the same port and configuration. */
    static void stop() {
        // Only valid after port() has run. Before that, conf is null and no server exists.
        NMS.get().stop();
    }

    static void start() {
        NMS.main(new String[] { "-c", conf });
    }

    /** A connection to the test server, not yet logged in. */
    static ConnectionFactory connect(String user, String password) throws Exception {
        Properties p = new Properties();
        p.put(ConnectionFactory.NMS, "127.0.0.1:" + port());
        p.put(ConnectionFactory.USER, user);
        p.put(ConnectionFactory.PASS, password);
        ConnectionFactory cf = new ConnectionFactory(p);
        cf.connect();
        return cf;
    }

    /** The user (password = name) logged in, put where the client's login puts him. */
    static ConnectionFactory loginAsClient(String user) throws Exception {
        ConnectionFactory cf = connect(user, user);
        // Fills the two AppConfig fields that the client's own login fills. ClientEnv.cleanup is
        // the counterpart in the tests.
        AppConfig.environment = cf.login();
        AppConfig.session = cf;
        return cf;
    }

    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    private static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        // listFiles gives null when from is not a directory, and the loop then throws.
        for (int i = 0; i < files.length; i++) {
            File t = new File(to, files[i].getName());
            if (files[i].isDirectory()) {
                t.mkdir();
                copy(files[i], t);
            } else {
                // Files.copy fails on an existing target. The fresh temporary directory guarantees
                // there is none.
                Files.copy(files[i].toPath(), t.toPath());
            }
        }
    }

    /**
     * Collects what a connection's reader thread reports.
     */
    static class Events implements MessageListener, MsgStatusListener {
        /**
         * Unbounded. The listener methods add to it on the reader thread, and next() takes from it
         * on the test thread.
         */
        LinkedBlockingQueue queue = new LinkedBlockingQueue();

        public void messageAdded(MessageEvent e) {
            queue.add(e);
        }

        public void messageDeleted(MessageEvent e) {
            queue.add(e);
        }

        public void msgStatusChange(MessageStatusEvent e) {
            queue.add(e);
        }

        Object next() throws InterruptedException {
            // Waits at most 10 seconds per event. A timeout fails the test instead of returning
            // null.
            Object o = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull(o, "nothing arrived");
            return o;
        }
    }
}
