/*
 * Runs the message server process. main reads -c, then start wires up configuration, realms, user
 * stores, the worker pool, TCP and SSL listeners, UDP discovery, co-server links, optional JMS and
 * the housekeeping thread. stop closes them, waiting for listener threads. The instance keeps the
 * connection registry: an accepted connection is added to unknown, moves to clients on login or to
 * inbound when a co-server authenticates, and leaves through disconnected. Registry methods
 * synchronize on the instance. The static path getters configure on first use so tools work
 * without a started server.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.Command;
import com.meltatra.im.net.CommandData;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.Worker;
import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.MessageConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * The message server. main reads the configuration file (-c, default
 * ../config/iim.conf), then start() brings up the realms, the stores, the
 * client, multiplexor and SSL ports, discovery, the links to co-servers and
 * the housekeeping thread. NMS keeps the connections: unknown until login,
 * then clients (at most the licensed seat count) or inbound server links.
 * <pre>
 * iim_server.loglevel         FATAL ERROR NOTICE WARNING INFO DEBUG (ERROR)
 * iim.configdir, iim.dbdir, iim.logdir   (dir of the config file, its db and log)
 * iim_server.domainname       (localhost)
 * iim_server.realms           realm class names, comma separated (PasswordFileRealm)
 * iim.userprops.store         file or ldap (file)
 * iim_server.port             client port and discovery (9909)
 * iim_server.multiplexor.port (9999)
 * iim_server.sslkeystore, .sslkeystore.password, iim_server.sslport (9910)
 * iim_server.clienttimeout    seconds between client pings (300)
 * iim_server.serverid, iim_server.password   this server's login at co-servers
 * iim_server.coserverN.host, .serverid, .password, .domain, .usessl
 * iim_server.jms.brokerurl    JMS broker (ActiveMQ URL) for calendar reminders (off)
 * iim_server.calendar.topicN, .param   calendar topics and their parameters
 * </pre>
 */
public class NMS {

    /**
     * Printed in the start notice.
     */
    public static String VERSION = "6.1";

    /** Licensed seats: logged in users at one time. */
    private static final int SEATS = 100;

    /**
     * Compared exactly against the whole datagram; the reply is DISCOVERY_ANSWER.
     */
    static final String DISCOVERY_ASK = "WhereIsiIMMessageServer";

    static final String DISCOVERY_ANSWER = "HereIsiIMMessageServer";

    private static final String COSERVER = "iim_server.coserver";

    private static NMS nms;

    /**
     * Relative to the process's working directory unless -c replaces it.
     */
    static String configFile = "../config/iim.conf";

    /**
     * name also marks whether configure has run: each getter calls configure while it is null.
     */
    private static String configDir, dbDir, logDir, name;

    /**
     * 1 for an ldap store, 0 for file or any other value.
     */
    private static int propStore;

    /**
     * Static, so stop empties it; otherwise a second start would add the realms again.
     */
    private static Vector realms = new Vector();

    private SafeResourceBundle res = new SafeResourceBundle("com.meltatra.im.server.NMSBundle");

    private boolean running;

    private Worker worker;

    public MessageConverter converter;

    private JMSManager jms;

    private int clientTimeout;

    private Vector sockets = new Vector();

    private DatagramSocket discovery;

    private Thread housekeeper;

    private Vector listeners = new Vector(); // port and discovery threads, stop() waits for them

    /**
     * Accepted connections not yet logged in; housekeeping times them out like clients.
     */
    private Vector unknown = new Vector();

    private Vector clients = new Vector();

    /**
     * Server ids are stored lower-cased, and lookups lower-case too.
     */
    private Hashtable inbound = new Hashtable(); // server id -> NMSConnection

    private Hashtable inboundDomain = new Hashtable(); // server id -> domain

    private Hashtable inboundGroups = new Hashtable(); // domain -> (group -> NMSGroup)

    /**
     * Filled at start from the coserver entries; keys are lower-cased domains.
     */
    private Hashtable outbound = new Hashtable(); // domain -> OutServerConnection

    public static void main(String[] args) {
        // Only -c followed by a value is read; other arguments are ignored and a later -c wins.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-c") && i + 1 < args.length) {
                configFile = args[++i];
            }
        }
        try {
            // The shutdown hook is added only after start succeeds, so a failed start exits with
            // status 1 without running stop.
            final NMS n = new NMS();
            n.start();
            // Ctrl-C or kill: close the ports, connections and archive
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    n.stop();
                }
            });
        } catch (Exception e) {
            Log.out.fatal("Server start failed: " + e.toString());
            Log.out.printStackTrace(e);
            System.exit(1);
        }
    }

    /**
     * Sets the paths, domain and property store from the configuration;
     * tools that run without a server get them on first use.
     */
    private static synchronized void configure() {
        ServerConfig sc = ServerConfig.getServerConfig();
        // Defaults to the absolute directory of the config file, so "../config/iim.conf" gives the
        // absolute path of ../config.
        configDir = sc.getSetting("iim.configdir", new File(configFile).getAbsoluteFile().getParent());
        dbDir = sc.getSetting("iim.dbdir", configDir + File.separator + "db");
        logDir = sc.getSetting("iim.logdir", configDir + File.separator + "log");
        name = sc.getSetting("iim_server.domainname", "localhost");
        // Compared ignoring case, so "LDAP" selects 1 as well.
        propStore = sc.getSetting("iim.userprops.store", "file").equalsIgnoreCase("ldap") ? 1 : 0;
    }

    public void start() throws Exception {
        // a server started before in this process leaves its configuration and stores behind
        ServerConfig.reset();
        Settings.reset();
        Storage.removeAll();
        RoomStorage.removeAll();
        // Read after the resets so settings come from the current configFile.
        ServerConfig sc = ServerConfig.getServerConfig();
        Log.out.setLogLevel(sc.getSetting("iim_server.loglevel", "ERROR"));
        // Must follow the config reset so paths reflect this start; the user settings root below
        // depends on dbDir.
        configure();
        FileUserSettings.rootUserDir = new File(dbDir, FileUserSettings.USERDIR);
        // Cleared so get() builds a store under the new root, and NMSUser and RosterManager are
        // then given that store.
        UserSettings.s = null;
        NMSUser.us = UserSettings.get();
        RosterManager.us = UserSettings.get();
        IMPolicy.configure();
        // Set before realms and listeners start so code they run can reach get().
        nms = this;
        // Realm class names are comma separated and trimmed; their order matters because getRealm
        // returns the first.
        StringTokenizer st = new StringTokenizer(sc.getSetting("iim_server.realms",
                PasswordFileRealm.class.getName()), ",");
        while (st.hasMoreTokens()) {
            String realmName = st.nextToken().trim();
            Realm r = Realm.get(realmName);
            if (r == null) {
                // An unloadable realm aborts the start, and main then exits.
                throw new Exception("cannot start realm " + realmName);
            }
            realms.addElement(r);
        }
        Counters.add(Counters.CNT_SESSIONS);
        Counters.add(Counters.CNT_PRESENCE);
        Counters.add(Counters.CNT_CHAT_ROOMS);
        Counters.add(Counters.CNT_CHAT_SUBSCRIPTIONS);
        worker = new Worker(4, Integer.parseInt(sc.getSetting("iim_server.maxthreads", "50")));
        // Seconds to milliseconds: 300 gives 300000; a value above 2147483 seconds overflows int.
        clientTimeout = Integer.parseInt(sc.getSetting("iim_server.clienttimeout", "300")) * 1000;
        Settings.getSettings();
        SSO.init();
        ArchiveProviders.getArchiveProvider();
        // The converter stays null unless a format option is configured.
        if (sc.getSetting(ExternalDocumentConverter.FORMAT_OPTION) != null) {
            converter = new ExternalDocumentConverter();
        }
        if (sc.getSetting(Email.SMTPHOST) != null) {
            Email.configure();
        }

        // Set before the listener threads start so their loops run.
        running = true;
        int port = Integer.parseInt(sc.getSetting("iim_server.port", "9909"));
        // The client port number is also bound for UDP discovery below.
        ServerSocket ss = new ServerSocket(port);
        sockets.addElement(ss);
        listeners.addElement(new NormalPortListener(ss, this).start());
        ss = new ServerSocket(Integer.parseInt(sc.getSetting("iim_server.multiplexor.port", "9999")));
        sockets.addElement(ss);
        listeners.addElement(new MultiplexSocketListener(ss, this).start());
        String keystore = sc.getSetting("iim_server.sslkeystore");
        if (keystore != null) {
            File f = new File(keystore);
            // A relative keystore path is resolved against configDir.
            if (!f.isAbsolute()) {
                f = new File(configDir, keystore);
            }
            // One password both opens the store and unlocks its keys.
            char[] pw = sc.getSetting("iim_server.sslkeystore.password", "").toCharArray();
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream in = new FileInputStream(f);
            ks.load(in, pw);
            in.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // With null trust managers and random source the JDK defaults apply, and the server
            // presents its key.
            ctx.init(kmf.getKeyManagers(), null, null);
            ss = ctx.getServerSocketFactory().createServerSocket(
                    Integer.parseInt(sc.getSetting("iim_server.sslport", "9910")));
            sockets.addElement(ss);
            // SSL clients are served by the same listener class as plain ones.
            listeners.addElement(new NormalPortListener(ss, this).start());
        }
        // Discovery answers on UDP at the same number as the client TCP port, 9909 by default.
        discovery = new DatagramSocket(port);
        Thread t = new Thread(new Runnable() {
            public void run() {
                answerDiscovery();
            }
        }, "NMS discovery");
        t.start();
        // Added to listeners so stop joins it once the socket is closed.
        listeners.addElement(t);

        String[] keys = sc.getSettingKeys(COSERVER);
        for (int i = 0; i < keys.length; i++) {
            // Each coserverN.host key makes one link; p is the key without ".host", such as
            // iim_server.coserver1.
            if (keys[i].endsWith(".host")) {
                String p = keys[i].substring(0, keys[i].length() - ".host".length());
                // This server's login at the co-server: serverid defaults to the domain name and
                // password to empty.
                OutServerConnection o = new OutServerConnection(sc.getSetting(keys[i]),
                        sc.getSetting("iim_server.serverid", name), sc.getSetting("iim_server.password", ""),
                        "true".equalsIgnoreCase(sc.getSetting(p + ".usessl", "false")), name);
                // Keyed by lower-cased domain; a missing domain gives the key "", and a later
                // entry with the same domain replaces an earlier one.
                outbound.put(sc.getSetting(p + ".domain", "").toLowerCase(), o);
            }
        }

        // Calendar reminders over JMS start only when a broker URL is set.
        if (sc.getSetting(JMSManager.BROKER_URL) != null) {
            jms = new JMSManager(sc.getSetting(JMSManager.BROKER_URL));
            jms.start();
        }

        housekeeper = new Thread(new Runnable() {
            public void run() {
                housekeeping();
            }
        }, "NMS housekeeping");
        housekeeper.start();
        Log.out.notice("Server " + VERSION + " for " + name + " started on port " + port);
    }

    private void answerDiscovery() {
        // A 255-byte buffer; longer datagrams are cut off and then cannot equal the probe.
        byte[] b = new byte[255];
        byte[] answer = DISCOVERY_ANSWER.getBytes();
        // Ends after stop clears running and closes the socket, which throws out of receive.
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(b, b.length);
                discovery.receive(p);
                if (new String(p.getData(), 0, p.getLength()).equals(DISCOVERY_ASK)) {
                    // The answer goes back to the sender's address and port.
                    discovery.send(new DatagramPacket(answer, answer.length, p.getAddress(), p.getPort()));
                }
            } catch (Exception e) {
                // Errors after stop come from the closed socket and are not logged.
                if (running) {
                    Log.out.error("discovery: " + e.toString());
                }
            }
        }
    }

    /**
     * Once per client timeout: logs the counters, rereads the realms and
     * closes connections that missed a ping (idle for two timeouts).
     */
    private void housekeeping() {
        while (running) {
            try {
                // Sleeps one client timeout, or 60 s when the timeout is 0 or negative.
                Thread.sleep(clientTimeout > 0 ? clientTimeout : 60000);
            } catch (InterruptedException e) {
                // An interrupt from stop just rechecks running.
                continue;
            }
            Counters.log(true);
            for (Enumeration e = realms.elements(); e.hasMoreElements();) {
                ((Realm) e.nextElement()).resync();
            }
            // With timeouts off, only counters and realm resync run.
            if (clientTimeout <= 0) {
                continue;
            }
            long now = System.currentTimeMillis();
            // Iterates a copy so the loop is not affected if the vectors change while connections
            // close.
            Vector v = new Vector(unknown);
            v.addAll(clients);
            for (Enumeration e = v.elements(); e.hasMoreElements();) {
                NMSConnection c = (NMSConnection) e.nextElement();
                // Twice the timeout: with 300 s a connection closes after 600000 ms without
                // network action; 2L keeps the product in long.
                if (now - c.getLastNetworkActionTime() > 2L * clientTimeout) {
                    Log.out.info(c.createLogString("idle timeout"));
                    c.close();
                }
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        // Only the first call proceeds; a later one, as from the shutdown hook after an explicit
        // stop, returns here.
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
        }
        for (Enumeration e = sockets.elements(); e.hasMoreElements();) {
            try {
                ((ServerSocket) e.nextElement()).close();
            } catch (Exception ex) {
            }
        }
        // Closing it throws the discovery thread out of receive.
        discovery.close();
        // a socket closed while a thread waits in accept or receive stays
        // bound until that thread returns, so wait for the threads
        for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
            try {
                ((Thread) e.nextElement()).join();
            } catch (InterruptedException ex) {
            }
        }
        // Not joined; the interrupt cuts its sleep so it sees running false.
        housekeeper.interrupt();
        // Outbound links are shut down before the local connections close.
        for (Enumeration e = outbound.elements(); e.hasMoreElements();) {
            ((OutServerConnection) e.nextElement()).shutdown();
        }
        Vector v;
        synchronized (this) {
            // Snapshot taken under the lock; the closes then run on the copy.
            v = new Vector(unknown);
            v.addAll(clients);
            v.addAll(inbound.values());
        }
        for (Enumeration e = v.elements(); e.hasMoreElements();) {
            ((NMSConnection) e.nextElement()).close();
        }
        if (jms != null) {
            jms.close();
        }
        // The archive closes after all connections.
        ArchiveProviders.getArchiveProvider().close();
        worker.stop();
        // Realms are reset and the list emptied so a later start builds them afresh.
        Realm.reset();
        realms.removeAllElements();
        Log.out.notice("Server stopped");
    }

    public static NMS get() {
        return nms;
    }

    public static String getConfigurationFile() {
        return configFile;
    }

    public static String getConfigDir() {
        // A null name means configure has not run in this process.
        if (name == null) {
            configure();
        }
        return configDir;
    }

    public static String getDBDir() {
        if (name == null) {
            configure();
        }
        return dbDir;
    }

    public static String getLogDir() {
        if (name == null) {
            configure();
        }
        return logDir;
    }

    public static String getName() {
        if (name == null) {
            configure();
        }
        return name;
    }

    public static int getPropStore() {
        if (name == null) {
            configure();
        }
        return propStore;
    }

    public static List getRealms() {
        return realms;
    }

    /**
     * The first configured realm, or null before start and after stop.
     */
    public static Realm getRealm() {
        return realms.isEmpty() ? null : (Realm) realms.firstElement();
    }

    public Worker getWorker() {
        return worker;
    }

    /**
     * @return the client ping interval in milliseconds
     */
    public int getClientTimeout() {
        // Already in milliseconds, converted at start.
        return clientTimeout;
    }

    public synchronized void addUnknownConnection(NMSConnection c) {
        unknown.addElement(c);
    }

    /**
     * A login: false when all licensed seats are taken.
     */
    public synchronized boolean addClientConnection(NMSConnection c) {
        // With 100 seats, the 101st login gets false and the connection stays in unknown.
        if (clients.size() >= SEATS) {
            return false;
        }
        unknown.removeElement(c);
        clients.addElement(c);
        Counters.increment(Counters.CNT_SESSIONS);
        return true;
    }

    public synchronized int getClientConnectionCount() {
        return clients.size();
    }

    public synchronized void disconnected(NMSConnection c) {
        unknown.removeElement(c);
        // The session counter drops only for a logged in client, not for an unknown connection.
        if (clients.removeElement(c)) {
            Counters.decrement(Counters.CNT_SESSIONS);
        }
        Object id = null;
        // Linear search by value, since inbound is keyed by server id.
        for (Enumeration e = inbound.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            if (inbound.get(k) == c) {
                id = k;
            }
        }
        if (id != null) {
            inbound.remove(id);
            // inboundDomain has an entry for every inbound key, as both are put together, and
            // groups are kept under the lower-cased domain.
            inboundGroups.remove(((String) inboundDomain.remove(id)).toLowerCase());
        }
    }

    public synchronized NMSConnection getInboundConnection(String serverName) {
        return (NMSConnection) inbound.get(serverName.toLowerCase());
    }

    public synchronized NMSConnection getInboundConnectionFromDomain(String domain) {
        // Domains compare ignoring case; the first match found in Hashtable order is returned.
        for (Enumeration e = inboundDomain.keys(); e.hasMoreElements();) {
            Object id = e.nextElement();
            if (((String) inboundDomain.get(id)).equalsIgnoreCase(domain)) {
                return (NMSConnection) inbound.get(id);
            }
        }
        return null;
    }

    /**
     * A co-server logging in: its id and password must match one of the
     * configured iim_server.coserverN entries.
     */
    public boolean authInboundServer(String serverName, String password) {
        ServerConfig sc = ServerConfig.getServerConfig();
        String[] keys = sc.getSettingKeys(COSERVER);
        for (int i = 0; i < keys.length; i++) {
            // The server id compares ignoring case, while the password must match exactly.
            if (keys[i].endsWith(".serverid") && sc.getSetting(keys[i]).equalsIgnoreCase(serverName)) {
                String p = keys[i].substring(0, keys[i].length() - ".serverid".length());
                // Any entry with this id and a matching password is enough.
                if (password.equals(sc.getSetting(p + ".password"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void setInboundServerConnection(String serverName, NMSConnection c, String domain) {
        unknown.removeElement(c);
        inbound.put(serverName.toLowerCase(), c);
        // Without a domain, the server id, case as given, stands for the domain.
        inboundDomain.put(serverName.toLowerCase(), domain == null ? serverName : domain);
    }

    /**
     * Groups sent by a co-server, kept under its domain (where ACLs look them up).
     */
    public synchronized void setInboundGroups(String serverName, NMSGroup[] groups) {
        // Stored under the server's lower-cased domain, or under its id when it has none.
        String domain = (String) inboundDomain.get(serverName.toLowerCase());
        Hashtable h = new Hashtable();
        // A null array stores an empty map, which drops the groups sent before.
        for (int i = 0; groups != null && i < groups.length; i++) {
            // Group names are lower-cased so getInboundGroup ignores case.
            h.put(groups[i].getiIMGroup().getName().toLowerCase(), groups[i]);
        }
        inboundGroups.put(domain == null ? serverName.toLowerCase() : domain.toLowerCase(), h);
    }

    public synchronized NMSGroup getInboundGroup(String domain, String group) {
        Hashtable h = (Hashtable) inboundGroups.get(domain.toLowerCase());
        return h == null ? null : (NMSGroup) h.get(group.toLowerCase());
    }

    public String[] getOutboundServers() {
        return (String[]) outbound.keySet().toArray(new String[outbound.size()]);
    }

    public OutServerConnection getOutboundServer(String domain) {
        return (OutServerConnection) outbound.get(domain.toLowerCase());
    }

    /**
     * @return the co-server's reply, or an error reply when no link to domain exists
     */
    public CommandData forwardToServer(String domain, CommandData cd, NMSConnection c) {
        OutServerConnection o = getOutboundServer(domain);
        if (o == null) {
            // No link: an error reply with code -1 instead of a co-server reply.
            return Command.createReply(cd.command, -1, res.getString("Server_is_not"));
        }
        return o.sendCommand(cd, c);
    }

    /**
     * @return the co-server's reply, or null when no link to domain exists
     */
    public CommandData forwardToServer(String domain, CommandData cd) {
        OutServerConnection o = getOutboundServer(domain);
        // Unlike the method above, this returns null rather than an error reply.
        return o == null ? null : o.sendCommand(cd);
    }

    /**
     * Forwards an alert by mail; shortForm (pager, SMS) sends the plain text only.
     */
    public void sendEmail(Message m, iIMUser originator, String to, boolean shortForm) {
        // The sender's mail attribute, or the UID when it has none.
        String from = ((iIMPrincipal) originator).getAttribute("mail");
        if (from == null) {
            from = ((iIMPrincipal) originator).getUID();
        }
        String subject = m.getSubject() == null ? "" : m.getSubject();
        // startsWith also catches "net/htmlex", the type of an HTML message with attachments.
        boolean html = !shortForm && m.getContentType().startsWith("net/html");
        Map attachments = m.getAttachments();
        // Attachments are mailed only in full form; short form always sends plain text.
        if (!shortForm && attachments != null && !attachments.isEmpty()) {
            Email.sendWithAttachment(from, originator.getDisplayName(), to, subject, Message.toString(m), html,
                    attachments, m.getLangTag());
        } else {
            Email.send(from, originator.getDisplayName(), to, subject, Message.toString(m), html, m.getLangTag());
        }
    }

    /**
     * The archive view of a room's or news channel's ACL; null for other addresses.
     */
    public static AccessControlList getAccessControlList(String address) {
        try {
            RoomStorage rs = RoomStorage.get(address);
            if (rs != null) {
                // Temporary rooms keep their own ACL; other rooms and news channels take theirs
                // through DestinationAcl.
                return rs.isTempRoom() ? rs.getAccessControlList() : DestinationAcl.getAccessControlList(rs.getRoom());
            }
            // Rooms are looked up before news storages.
            Storage s = Storage.get(address);
            if (s != null) {
                return DestinationAcl.getAccessControlList(s.getTopic());
            }
        } catch (AclException e) {
            // An ACL error is logged, and the method falls through to null.
            Log.out.error("acl of " + address + ": " + e.toString());
        }
        return null;
    }

    public static String getDistinguishedName(String uid) throws RealmException {
        // The DN is looked up in the first realm only.
        return ((iIMPrincipal) getRealm().getUser(uid).getiIMUser()).getDistinguishedName();
    }

    public static Object getDestinationContext(String address, String key) {
        // Same order as the ACL lookup: room first, then storage, else null.
        RoomStorage rs = RoomStorage.get(address);
        if (rs != null) {
            return rs.getContext(key);
        }
        Storage s = Storage.get(address);
        return s == null ? null : s.getContext(key);
    }

    public static void setDestinationContext(String address, String key, Object value) {
        RoomStorage rs = RoomStorage.get(address);
        if (rs != null) {
            rs.setContext(key, value);
            return;
        }
        Storage s = Storage.get(address);
        // An address that is neither room nor storage stores nothing.
        if (s != null) {
            s.setContext(key, value);
        }
    }

    /**
     * The text of an HTML document, with a line break for each br and paragraph.
     */
    public static String convertHTMLtoText(String html) throws Exception {
        final StringBuffer b = new StringBuffer();
        // The true argument makes the parser ignore a charset declaration in the document.
        new ParserDelegator().parse(new StringReader(html), new HTMLEditorKit.ParserCallback() {
            public void handleText(char[] data, int pos) {
                b.append(data);
            }

            public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                if (t == HTML.Tag.BR) {
                    b.append('\n');
                }
            }

            public void handleEndTag(HTML.Tag t, int pos) {
                if (t == HTML.Tag.P) {
                    b.append('\n');
                }
            }
        }, true);
        // trim drops the newlines at the ends, so "<p>hi</p>" gives "hi".
        return b.toString().trim();
    }
}
