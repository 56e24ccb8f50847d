/*
 * Holds what the server tests share. config copies ./config, relative to the working directory,
 * into a new temp directory and picks two free ports. It stores them in port and muxPort, which
 * client(user, password) reads, so a client made after a later config call targets the newest
 * server. Events queues every listener callback, and next takes each one with a ten-second
 * timeout.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.MsgStatusListener;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserStatusListener;
import com.meltatra.im.net.iIMQueue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the server tests share: NMS in-process over a temporary copy of the
 * sample configuration on free ports, clients of it, and an event queue.
 */
class ServerFixture {

    /** The client and multiplexor ports of the last config made. */
    static int port, muxPort;

    /**
     * A copy of the sample configuration in config/ of a new temporary
     * directory, on free ports, quiet, plus the extra lines; its iim.conf.
     */
    static File config(String extra) throws Exception {
        // The copy sits in a directory named config inside a fresh temp directory, so each run
        // starts from the unchanged sample.
        File dir = new File(Files.createTempDirectory("iim").toFile(), "config");
        dir.mkdir();
        copy(new File("config"), dir);
        // freePort has closed its socket by then, so another process could take the port before
        // the server binds it.
        port = freePort();
        muxPort = freePort();
        File conf = new File(dir, "iim.conf");
        // The extra lines come after the port and log level lines, at the end of the file.
        append(conf, "iim_server.port=" + port + "\niim_server.multiplexor.port=" + muxPort
                + "\niim_server.loglevel=FATAL\n" + extra);
        return conf;
    }

    /** NMS started over config(extra). */
    static NMS startServer(String extra) throws Exception {
        NMS.main(new String[] { "-c", config(extra).getPath() });
        // Fails at once if main returned without a running server.
        assertTrue(NMS.get().isRunning());
        return NMS.get();
    }

    static Properties props(int port, String user, String password) {
        Properties p = new Properties();
        // The server address is given as host:port on loopback.
        p.put(ConnectionFactory.NMS, "127.0.0.1:" + port);
        p.put(ConnectionFactory.USER, user);
        p.put(ConnectionFactory.PASS, password);
        return p;
    }

    /** A client of the server on port, connected, not yet logged in. */
    static ConnectionFactory client(int port, String user, String password) throws Exception {
        ConnectionFactory cf = new ConnectionFactory(props(port, user, password));
        // Only connect is done; callers log in themselves.
        cf.connect();
        return cf;
    }

    /**
     * Uses the port of the most recent config.
     */
    static ConnectionFactory client(String user, String password) throws Exception {
        return client(port, user, password);
    }

    static Connection join(ConnectionFactory cf, Destination d, MessageListener l) throws Exception {
        // The listener is attached before start, the order the tests rely on to see events sent at
        // join, such as stored posts.
        Connection c = cf.createConnection(d);
        c.addChangeListener(l);
        c.start();
        return c;
    }

    static QueueMsg message(iIMQueue to, String type, Object body) {
        QueueMsg m = new QueueMsg();
        m.addTo(to);
        m.setContentType(type);
        m.setBody(body);
        return m;
    }

    static int freePort() throws Exception {
        // Port 0 makes the system choose a free port, which is read back before closing.
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    static void copy(File from, File to) throws Exception {
        // Walks the tree, making each directory before copying into it; Files.copy fails if a
        // target already exists.
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++) {
            File t = new File(to, files[i].getName());
            if (files[i].isDirectory()) {
                t.mkdir();
                copy(files[i], t);
            } else {
                Files.copy(files[i].toPath(), t.toPath());
            }
        }
    }

    static void append(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f, true);
        // The text starts with a newline, so it never joins a last line that has no line end.
        w.write("\n" + text);
        w.close();
    }

    /**
     * Collects what a client's reader thread reports.
     */
    static class Events implements UserStatusListener, MsgStatusListener, MessageListener {
        /**
         * Unbounded, so callbacks never block the client's reader thread.
         */
        LinkedBlockingQueue queue = new LinkedBlockingQueue();

        public void userStatusChange(UserEvent e) {
            queue.add(e);
        }

        public void msgStatusChange(MessageStatusEvent e) {
            queue.add(e);
        }

        public void messageAdded(MessageEvent e) {
            queue.add(e);
        }

        public void messageDeleted(MessageEvent e) {
            queue.add(e);
        }

        Object next() throws InterruptedException {
            // poll returns null after ten seconds with nothing, and the test then fails with
            // "nothing arrived".
            Object o = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull(o, "nothing arrived");
            return o;
        }
    }
}
