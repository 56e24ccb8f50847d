package unnamed;

import com.meltatra.im.net.Config;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.server.NMS;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

/**
 * One message server (NMS) per test run, started in-process on free ports over a temporary
 * copy of the server's sample configuration (users alice, bob and admin, password = name).
 */
class TestServer {

    static int port = 0;

    static synchronized void start() throws Exception {
        if (port != 0)
            return;
        File dir = Files.createTempDirectory("iim").toFile();
        copy(new File("../002_server/config"), dir);
        port = freePort();
        FileWriter w = new FileWriter(new File(dir, "iim.conf"), true);
        w.write("\niim_server.port=" + port + "\niim_server.multiplexor.port=" + freePort()
                + "\niim_server.loglevel=FATAL\n");
        w.close();
        NMS.main(new String[] { "-c", new File(dir, "iim.conf").getPath() });
    }

    /** A connected, not yet logged-in client of the user (password = user name). */
    static ConnectionFactory client(String user) throws Exception {
        start();
        Properties p = new Properties();
        p.put(ConnectionFactory.NMS, "127.0.0.1:" + port);
        p.put(ConnectionFactory.USER, user);
        p.put(ConnectionFactory.PASS, user);
        ConnectionFactory cf = new ConnectionFactory(p);
        cf.connect();
        return cf;
    }

    /** Logs the user in and puts the connection and its Config where LoginDialog.connect does. */
    static ConnectionFactory loginClient(String user) throws Exception {
        ConnectionFactory cf = client(user);
        Config config = cf.login();
        AppConfig.session = cf;
        AppConfig.environment = config;
        ClientEnv.initServices();
        return cf;
    }

    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    static void copy(File from, File to) throws Exception {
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
}
