/*
 * Keeps a client session with an instant-messaging server over a single TCP socket that carries
 * serialized commands, and also finds servers on the local network by UDP broadcast. connect opens
 * the socket, starts a reader thread that sends every incoming command through handleCommand,
 * waits for the server HELLO and then sends its own HELLO; login then authenticates and may start
 * a ping thread. Each request goes through sendCommand, which holds replyLock so only one request
 * is outstanding, records it in _pendingCommand, writes it and blocks in readReply until the
 * reader thread's onReply puts the matching REPLY into _reply and notifies. Commands the server
 * pushes on its own are routed to the per-destination Connection objects kept in connHT under the
 * destination UID, or to the listener vectors. _close tears down the streams, the socket and the
 * pinger once per connection, guarded by the connected flag, and may tell connection status
 * listeners.
 */
package com.meltatra.im.net;

import com.meltatra.im.util.HostPort;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.TimeoutException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OptionalDataException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * One instance owns one socket and its two helper threads, the reader and the optional pinger, and
 * it shares its reply slot and its flags between them and the threads that call sendCommand.
 */
public class ConnectionFactory {
    /*
     * this is the version of the current server, not necessarily the type of protocol that the client
     * connects with.  The protocol version is netVer, which currently is set by the NMS version
     */
    public static String VERSION = "6.1";
    

// TODO: Need to adjust this version per server?
    private float _serverVersion = 6.0f;


    /** System property naming the address findServers asks (a test points it at 127.0.0.1). */
    public static final String BROADCAST_PROP = "com.meltatra.im.findservers.address";

    /**
     * Sends one query datagram and collects the source address of every reply whose text equals
     * the expected answer exactly. Replies are not de-duplicated, so a server that answers twice
     * is listed twice. Port 0 selects 9909.
     */
    public static InetAddress[] findServers(int port) {
        if (port == 0 ) {
            port = 9909;
        }
        
        Vector v = new Vector();
        try {
            DatagramSocket ds = new DatagramSocket();
            ds.setSoTimeout(2000);

            String ask = "WhereIsiIMMessageServer";
            // getBytes() encodes with the platform default charset, so the server has to compare
            // the same bytes.
            byte[] baout = ask.getBytes();
            // The system property replaces the target address, for example with a single host;
            // without it the query goes to the limited broadcast address.
            InetAddress broadcast = InetAddress.getByName(System.getProperty(BROADCAST_PROP, "255.255.255.255"));
            DatagramPacket dpout = new DatagramPacket(baout, baout.length, broadcast, port);
            ds.send(dpout);

            while (true) {
                try {
                    // A fresh 255-byte buffer for each receive. A longer datagram is cut off, so
                    // it can never equal the answer string and is skipped.
                    byte bain[] = new byte[255];
                    DatagramPacket dpin = new DatagramPacket(bain, bain.length);
                    ds.receive(dpin);
                    // Only getLength() bytes are decoded, so the unused tail of the buffer does
                    // not end up in the compared text.
                    String ans = new String(dpin.getData(), 0, dpin.getLength());
                    if (ans.equals("HereIsiIMMessageServer")) {
                        v.addElement(dpin.getAddress());
                    }
                } catch (InterruptedIOException ie) {
                    // The normal way out of the loop, reached once no datagram arrives within the
                    // timeout.
                    break;
                }
            }
        } catch (Exception e) {
            // Any other failure, such as an unknown property address or a send error, is only
            // printed. The addresses gathered so far are still returned, so the result can be an
            // empty array but never null.
            System.err.println("Error trying to find server");
        }

        // The result array is sized to the number of accepted replies: three matching answers give
        // an array of length 3.
        InetAddress[] iaa = new InetAddress[v.size()];
        v.copyInto(iaa);

        return iaa;
    }

    /**
     * Property keys. connect reads NMS from props, and auth reads USER, PASS, SERV and LOGINTYPE.
     * login reads PING_INTERVAL from the logged-in user's attributes, not from props.
     */
    public static final String NMS = "net.nms";
    public static final String USER = "net.user";
    public static final String PASS = "net.password";
    public static final String SERV = "net.server";
    public static final String LOGINTYPE = "net.login";
    /**
     * In auth, LOGINTYPE_PRIMARY produces the four-argument AUTH command. Any other numeric value,
     * such as LOGINTYPE_SECONDARY, is appended as a fifth argument.
     */
    public static final int LOGINTYPE_PRIMARY = 1;
    public static final int LOGINTYPE_SECONDARY = 2;
    public static final String PING_INTERVAL = "net.pinginterval";

    public static final String USER_ENV_VAR = "net.user.property";
    public static final String USER_CACHE = "net.user.cache";
    public static final String SERVER_ARCHIVE_ENABLED = "net.archive.enabled";
    public static final String USE_SSL = "net.use.ssl";
    public static final String FORWARD_EMAIL      = "forward.email"; 
    public static final String FORWARD_EMAIL_ADDR = "forward.email.addr";
    public static final String FORWARD_PAGER      = "forward.pager"; 
    public static final String FORWARD_PAGER_ADDR = "forward.pager.addr";
    public static final String FORWARD_SMS      = "forward.sms"; 
    public static final String FORWARD_SMS_ADDR = "forward.sms.addr";
    public static final String DELIVER_OFFLINE_ALERTS = "alerts.offline.deliver";

    public static final String ID_MSGTYPE_URL = "net/url";
    public static final String ID_MSGTYPE_URLEX = "net/urlex";
    public static final String ID_MSGTYPE_HTML = "net/html";
    public static final String ID_MSGTYPE_HTMLEX = "net/htmlex";
    public static final String ID_MSGTYPE_TEXT = "net/text";
    public static final String ID_MSGTYPE_REPLY = "net/reply";
    public static final String ID_MSGTYPE_POLL = "net/poll";
    public static final String ID_MSGTYPE_POLL_REPLY = "net/pollreply";
    public static final String ID_MSGTYPE_STATUSALERT = "net/status";
    public static final String ID_MSGTYPE_EXTENDED = "net/extended";
    public static final String ID_MSGTYPE_CHAT = "net/chat";
    public static final String ID_MSGTYPE_CHATEX = "net/chatex";
    public static final String ID_MSGTYPE_TYPING = "net/typing";
    public static final String ID_MSGTYPE_TYPING_OFF = "net/typing_off";
    public static final String ID_MSGTYPE_MODCHAT = "net/moderated";
    public static final String ID_MSGTYPE_WHITEBOARD = "net/wb";
    public static final String ID_MSGTYPE_INVITE = "net/invite";
    public static final String ID_MSGTYPE_SEND_FILE = "net/sendfile";
    public static final String ID_MSGTYPE_RECEIVE_FILE = "net/recfile";
    public static final String ID_MSGTYPE_PLUGIN = "net/plugin";

    /**
     * Same value as ID_MSGTYPE_WHITEBOARD, so the two cannot be told apart when types are compared
     * by value.
     */
    public static final String ID_NEW_WB = "net/wb";

    public static final String ID_MSGTYPE_RELOAD = "net/reload";
    public static final String ID_MSGTYPE_UPDATE = "net/update";

    public static final String ID_MSGTYPE_MEDIA = "net/media";

    public static final String ID_MSGTYPE_REQUEST = "net/request";
    public static final String ID_MSGTYPE_ADVERTIZE = "net/advertize";


    public static final String ID_MSGTYPE_MESSAGE = "net/msg";
    public static final String ID_MSGFIELD_BODY = "BODY";
    public static final String ID_MSGFIELD_FILES = "FILES";
    public static final String ID_MSGFIELD_IMAGES = "IMAGES";

    public static final String SSO_PREFIX           = "~~~";
    public static final String SSO_PORTALID_PREFIX  = "^^^";

    /**
     * Maps Destination.getUID() to its Connection. createConnection fills it, findConnection reads
     * it, and removeConnection drops entries. The events in handleCommand and the local echoes in
     * addMsg and addServerMsg reach only destinations registered here.
     */
    private Hashtable connHT = new Hashtable(10);

    /**
     * Set from the Config returned at login. getQueues, getGroups, getServers and the ACL helpers
     * fall back to it when given no location, so it is null for them before login.
     */
    private String currentServer; // move to authetnicated user
    /**
     * Written by the reader thread when the server HELLO is handled. netVer is the shortened
     * protocol version built there, and both are null until then.
     */
    private String netVer, nmsVer;

    protected Properties props;

    protected Socket socket;
    /**
     * writeCommand synchronizes on this stream, so the pinger and request threads never interleave
     * the bytes of two commands. _close sets it to null.
     */
    private DataOutputStream os;
    private DataInputStream is;

    /**
     * Serializes CommandData onto os and reads it back from is. Its wire format is not visible in
     * this class.
     */
    private CommandToNet c2n = new CommandToNet();

    /**
     * A one-slot hand-off from the reader thread to the thread blocked in readReply. onReply sets
     * it under this object's monitor, and readReply takes it and clears it.
     */
    private CommandData _reply;
    /**
     * Held for the whole write-and-wait cycle in sendCommand, so a second caller blocks until the
     * first has its reply or its timeout.
     */
    Object replyLock = new Object();

    /**
     * True from a successful stream setup in _connect until the first _close. It acts as the
     * once-only guard in _close and as the loop condition of the reader, the pinger, readReply and
     * the hello wait.
     */
    boolean connected = false;
    /**
     * Read and written under the receivedHello monitor. It tells the hello wait in _connect that
     * the server greeting was handled, and tells _close whether a waiter still needs waking.
     */
    boolean bReceivedHello = false;

    /**
     * The logged-in user, taken from Config.me in _login. It stays null before login and in a
     * process that never logs in, which is the condition addServerMsg checks.
     */
    iIMUser nlu;
    
    /*
        primary user status events
    */
    protected Vector userStatusListeners = new Vector(20);
    
    /*
        listener for msg add deletes from queues
    */
    protected Vector msgStatusListeners = new Vector(5);

    /*
        connection status listeners
    */
    protected Vector cfStatusListeners = new Vector(5);

    /*
        is a response expected for the next received command
    */
    CommandData _pendingCommand;
    /**
     * Monitor for the hello handshake. The HELLO branch of handleCommand and _close notify on it,
     * and _connect waits on it.
     */
    Object receivedHello = new Object();
    
    /**
     * Created only in login when pingInterval is positive. _close interrupts it so it stops
     * sleeping.
     */
    Thread pinger = null;
    /**
     * Milliseconds between pings, 30 s by default. login overwrites it from the user's
     * PING_INTERVAL attribute, and zero or a negative value means no pinger is started.
     */
    int pingInterval = 30000;

    /*
        program specified ID for the running instance - typically ip.jvmid.pid
    */
    public static final String JVMID_PROP = "com.meltatra.im.jvmid";
    /**
     * Computed once when the class loads, from the local host address and the JVMID_PROP system
     * property.
     */
    protected static String processId;

    static {
        try {
            // If the local host lookup fails, the value falls back to the "ip." prefix. With the
            // property unset that gives "ip.pid", while the normal path ends in ".jvm".
            processId = InetAddress.getLocalHost().getHostAddress() + "." + System.getProperty(JVMID_PROP, "jvm");
        } catch (Exception e) {
            processId = "ip." + System.getProperty(JVMID_PROP, "pid");
        }
    }

    /**
     * Only keeps the Properties reference; nothing is opened until connect.
     */
    public ConnectionFactory(Properties props) {
        this.props = props;
    }

    public String getServerName() {
        return currentServer;
    }

    /**
     * Built from nmsVer and netVer, so before the server HELLO arrives both parts print as "null".
     */
    public String getServerVersionDisplayString() {
        return "Sun ONE IM Server "+nmsVer+" - protocol version "+netVer;
    }

    /**
     * Returns the same field as getNetVersion.
     */
    public String getiIMProtocolVersion() {
        return netVer;
    }

    public String getNMSVersion() {
        return nmsVer;
    }

    public String getNetVersion() {
        return netVer;
    }


    /**
     * The host comes from the NMS property, defaulting to "localhost", and 9909 is passed to
     * HostPort as the default port. A failed Socket constructor throws before any stream or thread
     * exists, with connected still false.
     */
    public void connect() throws UnknownHostException, java.io.IOException, CollaborationException {
        String host = props.getProperty(NMS, "localhost");
        HostPort hp = new HostPort(host, 9909);

        socket = new Socket(hp.getHostName(), hp.getPort());

        _connect();
    }

    /**
     * Expects socket to hold an open socket already. It sets up the buffered streams, starts the
     * reader, waits for the server greeting and then answers it, in that order.
     */
    protected void _connect() throws UnknownHostException, java.io.IOException, CollaborationException {
        try {
            os = new DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
            is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        } catch (IOException io) {
            // If the streams cannot be created, everything is cleared and the socket is closed.
            // connected stays false, so no thread is started.
            io.printStackTrace();
            os = null;
            is = null;
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
            throw new CollaborationException(io.toString());
        }
        // Has to be set before the reader thread starts, because readCommand refuses to read while
        // disconnected and the reader would exit at once.
        connected = true;

        // The reader must run before the hello wait, because the server greeting can only arrive
        // through readThread and handleCommand.
        Thread t = new Thread(new Runnable() {
          public void run() {readThread();}
        });
        // The name matters: threadCheck compares it to stop the reader thread from sending
        // anything that waits for a reply.
        t.setName("cf - reader");
        t.start();

        // wait for server greeting
        synchronized(receivedHello) {
            // Leaves the loop when the HELLO handler sets bReceivedHello, or when _close clears
            // connected after a read error.
            while(!bReceivedHello && connected) {
                try {
                    // Waits up to 30 s. A notify comes either from the HELLO branch of
                    // handleCommand or from _close.
                    receivedHello.wait(30000L);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An interrupted wait goes round the loop again without being treated as a
                    // timeout.
                    continue;
                }
                // woken by _close: not a timeout, the NetIOException below
                if (bReceivedHello == false && connected) {
                    // Still no greeting while still connected after the wait: the connection is
                    // closed without telling listeners, and the caller gets a TimeoutException.
                    _close("Timeout waiting for server greeting", false, 0);
                    throw new TimeoutException("Timeout waiting for server greeting");
                }
            }
        }

        // Reached when _close ran during the wait, for example after a read failure or a bad
        // HELLO, so the greeting never came.
        if (!connected) {
            throw new NetIOException("Error occured before receiving hello");
        }

        // say hi
        sayHello();
    }

    /**
     * Answers the server greeting with the client HELLO and expects a REPLY. A null or non-REPLY
     * result closes the connection quietly and returns without an exception, so the caller sees
     * this only through isConnected.
     */
    void sayHello() throws java.io.IOException, CollaborationException {
        CommandData cd = Command.create(Command.HELLO, VERSION, VERSION, VERSION, "");
        CommandData reply = sendCommand(cd);
        
        if (reply == null || reply.command != Command.REPLY) {
            System.err.println("Invalid protocol ");
            _close("error at hello phase", false, 0);
        }

    }

    /**
     * Runs the AUTH exchange and records the server name and the logged-in user from the returned
     * Config. login builds on it and adds the ping setup.
     */
    Config _login() throws CollaborationException, AuthenticationException {
        Config c = auth();
        currentServer = c.server;
        nlu = c.me;
        
        return c;
    }

    /**
     * After authentication, an optional PING_INTERVAL attribute of the user replaces the default
     * interval, and a positive interval starts the ping thread.
     */
    public Config login() throws CollaborationException, AuthenticationException {
        Config c = _login();
        
        if (c.me != null) {
            String s = c.me.getAttribute(PING_INTERVAL);
            if (s != null) {
                // A non-numeric attribute throws NumberFormatException out of login after _login
                // has already recorded the user and the server.
                pingInterval = Integer.parseInt(s);
            }
        }
        
        if (pingInterval > 0) {
            pinger = new Thread(new Runnable() {
              public void run() {
                // Each pass sleeps first and checks again afterwards, so the thread stops within
                // one interval after a close. _close also interrupts the sleep, which is swallowed
                // before the connected check fails.
                while (isConnected()) {
                    try {
                        Thread.sleep(pingInterval);
                    } catch (Exception e) {
                    }
                    if (isConnected()) {
                        try {
                            CommandData cd = Command.create(Command.PING);
                            // Uses writeCommand, not sendCommand: pings expect no paired reply and
                            // do not take replyLock, so they go out even while a request is
                            // waiting. threadCheck lets PING through from any thread.
                            writeCommand(cd);
                        } catch (Exception e) {
                            // writeCommand does a close so, need to do anything
                        }
                    }
                }
              }
            });
            pinger.setName("cf - ping");
            pinger.start();
        }
        
        return c;
    }

    /**
     * Closes with notify false, so no listener is called from the finalizer thread.
     */
    protected void finalize() throws Throwable {
        _close("finalize: Cleaning up ConnectionFactory", false, ConnectionEvent.NETWORK_ERROR);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Every read failure closes the connection with notify true and NETWORK_ERROR, then rethrows
     * as a CollaborationException. That exception ends readThread's loop, so a broken stream ends
     * the reader and tells the listeners.
     */
    private CommandData readCommand() throws CollaborationException {
        if (!connected) {
            throw new CollaborationException("not connected");
        }

        try {
            return c2n.readCommand(is);
        } catch(ClassNotFoundException e) {
            _close(e.toString(), true,  ConnectionEvent.NETWORK_ERROR);
            throw new CollaborationException("invalid class type");
        } catch(OptionalDataException ode) {
            _close(ode.toString(), true,  ConnectionEvent.NETWORK_ERROR);
            throw new CollaborationException("invalid class format");
        } catch(IOException ioe) {
            _close(ioe.toString(), true, ConnectionEvent.NETWORK_ERROR);
            throw new CollaborationException(ioe.toString());
        }
    }

    /**
     * threadCheck runs before the connected test, so a send from the reader thread is rejected
     * even on a closed connection.
     */
    void writeCommand(CommandData cd) throws CollaborationException {
        threadCheck(cd);

        if (!connected) {
            throw new NetIOException("not connected");
        }
        try {
            synchronized (os) {
                c2n.sendCommand(os, cd);
            }
        } catch(IOException ioe) {
            ioe.printStackTrace();
            // A write failure closes the connection and tells listeners, then throws
            // NetIOException to the sender. Inside sendCommand this happens before readReply is
            // reached.
            _close(ioe.toString(), true, ConnectionEvent.NETWORK_ERROR);
            throw new NetIOException(ioe.toString());
        }
    }

    /**
     * A close asked for by the user: listeners are not told, and the event type is 0.
     */
    public void close() {
        _close("User request", false, 0);
    }

    /**
     * Tears down the connection once. Example: reason null or "" becomes "unknown", and notify
     * true passes that reason and type on to fireConnectionLost.
     */
    void _close(String reason, boolean notify, int type) {

        if (reason == null) {
            reason = "unknown";
        }
        if (reason.equals("")) {
            reason = "unknown";
        }
        
            // Only the first call after connecting gets past here; any later call returns at once,
            // including the one the reader makes when its blocked read fails because of this
            // close.
            if (!connected) {
                return;
            }
            connected = false;

        // wake up the hello listener, if the server greeting never arrived.
        synchronized(receivedHello) {
            // Wakes _connect if it is still waiting for the greeting, so it sees connected false
            // and throws at once instead of waiting out the 30 s.
            if (!bReceivedHello) {
                receivedHello.notify();
            }
        }

        // Interrupts the pinger's sleep so the thread notices the closed state and ends.
        try {
            if (pinger != null) {
                pinger.interrupt();
            }
        } catch(Exception e) {
        }
            
            // Closing the streams and the socket also makes the reader thread's blocked read fail,
            // which ends readThread. Close errors are ignored so teardown always reaches the
            // socket.
            if (os != null) {
                try {
                    os.close();
                } catch(Exception e) {
                }
                os = null;
            }
            if (is != null) {
                try {
                    is.close();
                } catch(Exception e) {
                }
                is = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch(Exception e) {
                }
                socket = null;
            }
            
        // Listeners are called on the thread that ran _close, such as the reader, a sender or the
        // pinger.
        if (notify) {
            fireConnectionLost(reason, type);
        }

    }

    /**
     * Returns the same Properties object passed to the constructor, so changes made to it affect
     * later connect and auth calls.
     */
    public java.util.Properties getAuthProperties() {
        return props;
    }

    /**
     * Reads the login settings from props, masks the user name and password, sends AUTH and
     * returns the Config that the reply carries.
     */
    private Config auth() throws CollaborationException, AuthenticationException {
        String user = props.getProperty(USER, "anonymous");
        String pass = props.getProperty(PASS, "");
        String serv = props.getProperty(SERV, "");

        Boolean b;
        // Only the exact lowercase text "true" gives true; "TRUE", "yes" or a missing value give
        // false.
        if (serv.equals("true")) {
            b = new Boolean(true);
        } else {
            b = new Boolean(false);
        }

        String s = props.getProperty(LOGINTYPE, "1");
        // A non-numeric LOGINTYPE throws NumberFormatException before anything is sent.
        Integer loginType = new Integer(s);

        // obscure the user name and password with a simple XOR before sending them
        char[] ua = new char[user.length()];
        user.getChars(0, user.length(), ua, 0);
        // Each char of the user name is XORed with 0xBA. Only the low byte changes and the length
        // stays the same, so a 5-char name gives a 5-char string.
        for (int i = 0; i < ua.length; i++) {
            ua[i] = (char)(ua[i] ^ 0xBA);
        }

        char[] pa = new char[pass.length()];
        pass.getChars(0, pass.length(), pa, 0);
        for (int i = 0; i < pa.length; i++) {
            // The password uses a different constant, 0xBE, in the same way.
            pa[i] = (char)(pa[i] ^ 0xBE);
        }

        String eu = new String(ua);
        String ep = new String(pa);

        Config config = null;
        CommandData c;
        // The primary login type sends no login-type argument; every other value is sent as the
        // fifth argument.
        if( (loginType.intValue()) ==  LOGINTYPE_PRIMARY){
        
            c = Command.create(Command.AUTH, eu, ep, b);
        }
        else{
        
            c = Command.create(Command.AUTH, eu, ep, b, loginType);
        }
        try {
            // sendCommand turns a non-zero reply code into a CollaborationException whose message
            // is the server's reply string, which the catch below inspects.
            CommandData nc = sendCommand(c);
            if (nc == null) {
                throw new CollaborationException("No reply from server");
            }
            // The Config travels as the fourth argument of the reply.
            config = (Config)nc.args[3];
        } catch (CollaborationException e) {
            // A server message starting with "Authentication Failed" is rethrown as
            // AuthenticationException, so callers can tell bad credentials apart from other
            // failures, which are rethrown unchanged.
            if (e.getMessage().startsWith("Authentication Failed")) {
                throw new AuthenticationException(e.getMessage() );
            } else {
                throw e;
            }
        }

        return config;
    }

    /**
     * Sending from the reader thread would wait for a reply that only the reader itself can
     * deliver, so any command but PING throws there. Threads whose names start with "AWT" only get
     * a warning.
     */
    private void threadCheck(CommandData cd) {
        Thread t = Thread.currentThread();
        if (t.getName().equals("cf - reader") && cd.command != Command.PING) {
            System.err.println("ConnectionFactory calling network send in reader class : "+Command.toString(cd));
            throw new RuntimeException("programmer threading error");
        }
        else if (t.getName().startsWith("AWT")) {
            System.out.println("WARNING: sending data in the UI Thread : "+Command.toString(cd));
        }
    }

    /**
     * Reads and dispatches commands one at a time until readCommand throws after a close. Any
     * exception thrown while handling a command, including one from a listener, also ends the
     * loop.
     */
    private void readThread() {
        Thread t = Thread.currentThread();
        t.setName("cf - reader");

        while (true) {
            try {
                CommandData nc = readCommand();
                handleCommand(nc);
            } catch (Exception e) {
                return;
            }
       }
    }

    /**
     * Runs on the reader thread under this object's monitor, the same one readReply waits on. The
     * first argument of a REPLY holds the code of the command being answered.
     */
    synchronized void onReply(CommandData cd) {
        String uid = "";
        if (nlu != null) {
            uid = nlu.getUID();
        }
        // A reply that arrives after readReply has timed out and cleared _pendingCommand is logged
        // and dropped here.
        if (this._pendingCommand == null) {
            System.err.println("ERROR: <"+uid+"> no pending request - ignoring reply to "+Command.toString(((Integer)cd.args[0]).intValue()));
            return;
        }
        // A reply to a different command, such as a late answer to an earlier request, is dropped
        // so the waiting caller does not get it.
        if (((Integer)cd.args[0]).intValue() != _pendingCommand.command ) {
            System.err.println("ERROR: <"+uid+"> request/reply mismatch - ignoring reply to "+Command.toString(((Integer)cd.args[0]).intValue()));
            return;
        }

        if (this._reply != null) {
            System.err.println("ERROR: <"+uid+"> writing over last reply: "+Command.toString(((Integer)this._reply.args[0]).intValue()));
        }
        // Fills the slot before notify, so readReply finds a non-null _reply when it wakes up.
        this._reply = cd;
        notify();
    }

    /**
     * Runs on the reader thread, so Connection methods and listeners called from here must not use
     * sendCommand; threadCheck throws if they do.
     */
    protected void handleCommand(CommandData nc) {
        switch(nc.command) {
            case Command.PING:
                // do nothing
                break;
            case Command.REPLY:
                onReply(nc);
                break;
            case Command.MSGADDED:
                {
                    // MSGADDED carries the destination and the message. A destination with no
                    // registered Connection is logged and the message is dropped.
                    Destination d = (Destination)nc.args[0];
                    if (d == null) {
                        System.err.println("ConnectionFactory.handleCommand(): invalid destination in MSGADDED command");
                        break;
                    }
                    Message m = (Message)nc.args[1];
                    Connection c = findConnection(d);
                    if (c == null) {
                        if (nlu != null)
                            System.err.println("ConnectionFactory.handleCommand(): "+nlu.getUID()+": MSGADDED: no connection for "+d.getUID());
                        else
                            System.err.println("ConnectionFactory.handleCommand(): MSGADDED: no connection for "+d.getName());
                        return;
                    }
                    c.addMessage(m, nc);
                }
                break;
            case Command.MSGDELED:
                {
                    // MSGDELED carries the destination and the id of the message to remove.
                    Destination d = (Destination)nc.args[0];
                    if (d == null) {
                        System.err.println("ConnectionFactory.handleCommand(): invalid destination in MSGDELED command");
                        break;
                    }
                    String msgid = (String)nc.args[1];
                    Connection c = findConnection(d);
                    if (c == null) {
                        if (nlu != null)
                            System.err.println("ConnectionFactory.handleCommand(): "+nlu.getUID()+": MSGDELED: no connection for "+d.getName());
                        else
                            System.err.println("ConnectionFactory.handleCommand(): MSGDELED: no connection for "+d.getName());
                        break;
                    }
                    c.delMessage(msgid, nc);
                }
                break;
            case Command.USERSTATUS:
                {
                    // The four arguments become a UserEvent for the user status listeners. Missing
                    // or null Integers make this branch throw, which ends the reader loop.
                    String uid = (String)nc.args[0];
                    Integer status = (Integer)nc.args[1];
                    String reason = (String)nc.args[2];
                    Integer prevStatus = (Integer)nc.args[3];

                    fireUserStatus(uid, status.intValue(), reason, prevStatus.intValue(), nc);
                }
                break;
            case Command.MSGSTATUS:
                {
                    // The fifth argument is the destination passed on to message status listeners;
                    // the first is cast but not forwarded.
                    iIMQueue to = (iIMQueue)nc.args[0];
                    Integer ret = (Integer)nc.args[1];
                    String descr = (String)nc.args[2];
                    String smsgid = (String)nc.args[3]; 
                    Destination sd = (Destination)nc.args[4];

                    fireMsgStatus(sd, ret, descr, smsgid, nc);
                }
                break;
            case Command.HELLO: // server hello
                try {
                    nmsVer = (String)nc.args[1];
                    String ver = (String)nc.args[2];
                    // Keeps only the first and last characters of the server's version text.
                    // Example: "61" and "6.1" both give "6.1", and a one-character "6" gives
                    // "6.6". An empty text throws and goes to the catch.
                    netVer = ver.charAt(0) + "." + ver.charAt(ver.length() - 1);

                    this._serverVersion = Float.parseFloat(netVer);
                    
                    // Sets the flag and notifies under the same monitor _connect waits on, so the
                    // waiter cannot miss the greeting.
                    synchronized(receivedHello) {
                        bReceivedHello = true;
                        receivedHello.notify();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A malformed HELLO closes quietly; _connect wakes up with connected false and
                    // throws NetIOException.
                    _close("error at hello phase: "+e.toString(), false, 0);
                }
                break;
            case Command.ROOMUSERSTATUS:
                {
                    Room r = (Room)nc.args[0];
                    String rm_uid = (String)nc.args[1];
                    String rm_status = (String)nc.args[2];
                    String rm_note = null;
                    // The note is optional and stays null when the command has only three
                    // arguments.
                    if (nc.args.length > 3) {
                        rm_note = (String)nc.args[3];
                    }
                    // A room with no registered connection is ignored without logging.
                    RoomConnection rc = (RoomConnection)findConnection(r);
                    if (rc == null) {
                        break;
                    }
                    rc.setUserStatus(rm_uid, rm_status, rm_note, nc);
                }
                break;
            case Command.BYE: // server closing
                // The server's goodbye closes the connection and tells listeners with
                // SERVER_CLOSED.
                _close("Server Close", true, ConnectionEvent.SERVER_CLOSED);
                break;
            default:
                System.err.println("ConnectionFactory.handleCommand(): Unknown command "+nc.command);
       }
    }

    /**
     * Waits up to six slices of 5 s, about 30 s in total: increment reaches 6 after the sixth wait
     * and the next check throws. A close ends the loop early and returns the slot, which can be
     * null.
     */
    private CommandData readReply() throws CollaborationException {
        int increment = 0;
        while (connected && _reply == null) {
            if (increment > 5) {
                _reply = null;
                String cmd = "null";
                if (_pendingCommand != null) {
                    cmd = Command.toString(_pendingCommand);
                }
                // Has to be cleared here because the throw skips the reset in sendCommand;
                // otherwise a late reply would still match the abandoned request.
                _pendingCommand = null;
                throw new TimeoutException("Timeout while waiting for server response to "+cmd);
            }
            synchronized(this) {
                try {
                    wait(5000);
                    increment ++;
                } catch (Exception e) {
                    System.err.println("WAIT interrupted "+e);
                }
           }

       }

       // Takes the reply and empties the slot, so the next request starts with no leftover reply.
       CommandData d = _reply;
       _reply = null;
       return d;
    }

    /**
     * The generic request path: one outstanding request at a time, then reply validation. It
     * returns null only when the connection dropped before a reply arrived, which most callers
     * turn into "No reply from server".
     */
    public CommandData sendCommand(CommandData cd) throws CollaborationException {
        CommandData ret = null;
        // if something else is waiting for a response, they are blocked
        // on the next line. LOCK IT!!!!
        synchronized ( replyLock ) {
            // Set before the write, so a reply that arrives quickly finds a pending request in
            // onReply.
            this._pendingCommand = cd;
            writeCommand(cd);
            ret = readReply();
            this._pendingCommand = null;
        }

        
        // having removed the lock, proceed
    
        if (ret == null) {
            return null;
        }
        // The reply must correspond to the command that was sent; anything else is logged and
        // reported as a protocol error.
        if (!Command.checkReplyCommand(cd.command, ret)) {
            if (ret.command == Command.REPLY) {
                System.out.println("ERROR : Expected reply to : "+Command.toString(cd)+" and got reply to "+Command.toString(((Integer)ret.args[0]).intValue()));
            } else {
                System.out.println("ERROR : Expected reply to : "+Command.toString(cd)+" and got "+Command.toString(ret));
            }
            throw new CollaborationException("protocol error");
        }
        // A non-zero reply code means the server refused the request; its reply string becomes the
        // exception message.
        if (Command.getReplyCode(ret) != 0) {
            throw new CollaborationException(Command.getReplyString(ret));
        }
        return ret;
    }

    /**
     * Returns the existing Connection for the same destination UID, so each UID has at most one
     * registered Connection. An unknown Destination subtype gives null and registers nothing.
     */
    public Connection createConnection(Destination d) {
        Connection c = findConnection(d);
        if (c != null) {
            return c;
        }

        if (d instanceof Topic) {
            c = new TopicConnection(this, (Topic)d);
        } else if (d instanceof Room) {
            c = new RoomConnection(this, (Room)d);
        } else if (d instanceof iIMQueue) {
            c = new QueueConnection(this, (iIMQueue)d);
        } else {
            System.err.println("Unknown Destination type");
            return null;
        }
        connHT.put(c.getDestination().getUID(), c);

        return c;
    }

    /**
     * Looks up by UID only, so two Destination objects with the same UID share a Connection. d
     * must not be null.
     */
    public Connection findConnection(Destination d) {
        return (Connection)connHT.get(d.getUID());
    }

    public void removeConnection(Destination d) {
        connHT.remove(d.getUID());
    }

    /**
     * A null or empty location becomes the wildcard "*", and the topic pattern is always "*".
     */
    public Topic[] getTopics(String location) throws CollaborationException {
        if (location == null || location.length() < 1) {
            location = "*";
        }

        CommandData nc = Command.create(Command.GETTOPICS, location, "*");
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        return (Topic[])Command.getReplyArg1(reply);
    }

    public Room[] getRooms(String location) throws CollaborationException {
        if (location == null || location.length() < 1) {
            location = "*";
        }

        CommandData nc = Command.create(Command.GETROOMS, location);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        return (Room[])Command.getReplyArg1(reply);
    }

    public Room[] getManagedRooms(String pattern) throws CollaborationException {
        if (pattern == null || pattern.length() < 1) {
            pattern = "*";
        }

        // Asks only for rooms on the current server where the user has MANAGE access; an empty
        // pattern becomes "*".
        CommandData nc = Command.create(Command.GETROOMS, getServerName(), pattern, new Integer(DestinationAccessControlList.MANAGE));
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        
        return (Room[])Command.getReplyArg1(reply);
    }


    /**
     * Unlike the room and topic lookups, an empty location falls back to the current server name
     * instead of "*".
     */
    public iIMQueue[] getQueues(String location) throws CollaborationException {
        if (location == null || location.equals("")) {
            location = currentServer;
        }

        CommandData nc = Command.create(Command.GETQUEUES, location);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        return (iIMQueue[])Command.getReplyArg1(reply);
    }

    /**
     * Sends the destination, the note and the connection's archive flag. A reply with more than
     * two arguments carries a new access value, which is copied onto the destination.
     */
    void start(Connection c, String note) throws CollaborationException {
        CommandData nc = Command.create(Command.START, c.getDestination(), note, new Boolean(c.isArchiveEnabled()));
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        // check to see if a user updated authorization was sent back
        if (reply.args.length > 2) {
            int access = ((Integer)Command.getReplyArg1(reply)).intValue();
            c.getDestination()._access = access;
        }
    }

    /**
     * Sends the destination with the connection's archive flag; the reply carries nothing used
     * here.
     */
    void stop(Connection c) throws CollaborationException {
        CommandData nc = Command.create(Command.STOP, c.getDestination(), new Boolean(c.isArchiveEnabled()));
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
    }

    /**
     * Only a missing reply is reported here; a refusal arrives as a CollaborationException from
     * sendCommand.
     */
    public void setArchive(Destination d, boolean b) throws CollaborationException {
         CommandData nc = Command.create(Command.ARCHIVE, d, new Boolean(b));
         CommandData reply = sendCommand(nc);
         if (reply == null) {
             throw new CollaborationException("No reply from server");
         }
     }


    /**
     * A message with no sender is stamped with a queue for the logged-in user before sending.
     */
    public void addMsg(Message m) throws CollaborationException {
        if (m.getFrom() == null) {
            m.setFrom(new iIMQueue(nlu));
        }

        CommandData nc = Command.create(Command.ADDMSG, m);
        // Room messages are added to the local Room connections before the server is asked, so
        // local listeners see the message even if sendCommand then throws. Other destinations in
        // the list are left out of this local echo.
        if (m instanceof RoomMsg) {
            Destination[] da = m.getTo();
            if (da.length > 0) {
                // room message - this connection needs to see it
                for(int i=0; i<da.length; i++) {
                    Destination d = da[i];
                    if (d instanceof Room) {
                        Connection c = findConnection(d);
                        if (c == null) {
                            System.err.println("addMsg: no connection for "+d.getName());
                        } else {
                            c.addMessage(m, nc);
                        }
                    }
                }
            }
        }
        // Sent after the local echo; only a missing reply becomes an exception here.
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
    }

    /*
     * Only the server process (no logged-in user) may call this method,
     * otherwise, it gets ignored.
     */
    public void addServerMsg(Message m, MessageListener originator) throws CollaborationException {
        // Returns quietly for a logged-in user. Nothing in this method is sent to the server; it
        // only delivers locally to registered Room and Topic connections.
        if (nlu != null) {
            System.err.println("addServerMsg: called by real user "+nlu.getUID());
            return;
        }

        Destination[] da = m.getTo();
        if (da.length > 0) {
            // room or topic message - this connection needs to see it
            for(int i=0; i<da.length; i++) {
                Destination d = da[i];
                if (d instanceof Room || d instanceof Topic) {
                    Connection c = findConnection(d);
                    if (c == null) {
                        System.err.println("addServerMsg: no connection for "+d.getUID());
                    } else {
                        // A MSGADDED command is built locally so that Connection.addMessage gets
                        // the same shape it receives from handleCommand.
                        CommandData cd = Command.create(Command.MSGADDED, d, m);

                        // remove the listener so it doesnt see this message twice
                        c.removeChangeListener(originator);
                        c.addMessage(m, cd);
                        c.addChangeListener(originator);
                    }
                }
            }
        }
    }

    public void delMsg(Destination d, Message m) throws CollaborationException {
        // Sends the destination and the message id only, not the whole message.
        CommandData nc = Command.create(Command.DELMSG, d, m.getMsgid());
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
    }

    public void markRead(Message m) throws CollaborationException {
        // Sends the message id together with its sender.
        CommandData nc = Command.create(Command.MARKREAD, m.getMsgid(), m.getFrom());
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
    }

    public void addTopic(Topic t) throws CollaborationException {
        CommandData nc = Command.create(Command.ADDTOPIC, t);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
    }

    public void addRoom(Room r, boolean isTemp) throws CollaborationException {
        // The isTemp flag is sent as a Boolean next to the room.
        CommandData nc = Command.create(Command.ADDROOM, r, new Boolean(isTemp));
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
    }

    public void setUserStatus(int state, String reason) throws CollaborationException {
        // The state code is wrapped in an Integer together with the free-text reason.
        CommandData nc = Command.create(Command.SETUSERSTATUS, new Integer(state), reason);
        CommandData reply = sendCommand(nc);

        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
    }

    public void delRoom(Room r) throws CollaborationException {
        CommandData nc = Command.create(Command.REMOVEROOM, r);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
    }

    public void delTopic(Topic t) throws CollaborationException {
        CommandData nc = Command.create(Command.REMOVETOPIC, t);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
    }

    public java.util.Properties getUserSettings(iIMUser u) throws CollaborationException {
        // The reply's first argument is expected to be a Properties object.
        CommandData nc = Command.create(Command.GETSETTINGS, u);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        return (Properties)Command.getReplyArg1(reply);
    }

    public void saveUserSettings(iIMUser u, Properties p, boolean merge) throws CollaborationException {
        // The merge flag travels with the settings; how the server uses it is not visible here.
        CommandData nc = Command.create(Command.SAVESETTINGS, u, p, new Boolean(merge));
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
    }



    /**
     * An empty location falls back to the current server name.
     */
    public iIMGroup[] getGroups(String location) throws CollaborationException {
        if (location == null || location.equals("")) {
            location = currentServer;
        }

        CommandData nc = Command.create(Command.GETGROUPS, location);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        return (iIMGroup[])Command.getReplyArg1(reply);
    }

    /**
     * The reply Boolean is auto-unboxed on return, so a null reply argument throws
     * NullPointerException.
     */
    public boolean isMemberOf(iIMUser u, iIMGroup g) throws CollaborationException {
        CommandData nc = Command.create(Command.ISMEMBEROF, u, g);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        Boolean b = (Boolean)Command.getReplyArg1(reply);

        return b;
    }

    public iIMUser getCurrentUser() {
        return nlu;
    }

    /**
     * A one-element array holding currentServer, which is null before login.
     */
    public String[] getServers() throws CollaborationException {
        String domains[]=new String[1];
        domains[0]=currentServer;
        return domains;
    }

    public iIMGroup[] getiIMGroupsFromUIDs(String[] groupUids) throws CollaborationException {
        // The leading true flag marks the argument as an array of UIDs, the same way
        // getiIMGroupFromUID uses it.
        CommandData nc = Command.create(Command.GETGROUPFROMID, new Boolean(true), groupUids);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        return (iIMGroup[])Command.getReplyArg1(reply);
    }

    public iIMPrincipal[] getPrincipalsFromUIDs(String[] uid) throws CollaborationException {
        // With _serverVersion above 0, one GETANYFROMID request resolves mixed UIDs; otherwise
        // only users are looked up through GETUSERS.
        if (this._serverVersion > 0) {
            CommandData nc = Command.create(Command.GETANYFROMID, new Boolean(true), uid);
            CommandData reply = sendCommand(nc);
            if (reply == null) {
                throw new CollaborationException("No reply from server");
            }
            return (iIMPrincipal[])Command.getReplyArg1(reply);
        } else {
            return getiIMUsersFromUIDs(uid);
        }
    }

    /**
     * Wraps the single UID in an array and returns the first result; an empty result array throws
     * ArrayIndexOutOfBoundsException.
     */
    public iIMGroup getiIMGroupFromUID(String groupUid) throws CollaborationException {
        String groupA[] = new String[1];
        groupA[0] = groupUid;

        CommandData nc = Command.create(Command.GETGROUPFROMID, new Boolean(true), groupA);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }

        iIMGroup[] nlg =  (iIMGroup[])Command.getReplyArg1(reply);
        return nlg[0];
    }

    public iIMUser[] getiIMUsersFromUIDs(String[] uids) throws CollaborationException {
        // The true flag means uids holds user UIDs; getiIMUsersInGroup sends false with a group
        // UID instead.
        CommandData nc = Command.create(Command.GETUSERS, new Boolean(true), uids);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        return (iIMUser[])Command.getReplyArg1(reply);
    }

    public UserSearchReply searchForiIMUsers(String server, String search, boolean byid) throws CollaborationException {
        // Sends the location "*", the search text and the byid flag; the reply's first argument is
        // the result object.
        CommandData nc = Command.create(Command.USERSEARCH, "*", search, new Boolean(byid));
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        return (UserSearchReply)Command.getReplyArg1(reply);
    }

    /**
     * Both an empty location and an empty pattern become "*".
     */
    public Room[] searchRooms(String location, String pattern) throws CollaborationException {
        if (location == null || location.length() < 1) {
            location = "*";
        }
        if (pattern == null || pattern.length() < 1) {
            pattern = "*";
        }

        CommandData nc = Command.create(Command.GETROOMS, location, pattern);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        return (Room[])Command.getReplyArg1(reply);
    }

    public Topic[] searchTopics(String location, String pattern) throws CollaborationException {
        if (location == null || location.length() < 1) {
            location = "*";
        }
        // Only the location gets the "*" default; pattern is sent as given, null included.
        CommandData nc = Command.create(Command.GETTOPICS, location, pattern);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        return (Topic[])Command.getReplyArg1(reply);
    }

    /**
     * Asks only for topics on the current server where the user has MANAGE access.
     */
    public Topic[] getManagedTopics(String pattern) throws CollaborationException {
        if (pattern == null || pattern.length() < 1) {
            pattern = "*";
        }

        CommandData nc = Command.create(Command.GETTOPICS, getServerName(), pattern, new Integer(DestinationAccessControlList.MANAGE));
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        
        return (Topic[])Command.getReplyArg1(reply);
    }


    /**
     * The local array nlu hides the field of the same name; this method does not change the
     * logged-in user.
     */
    public iIMUser getiIMUserFromUID(String uid) throws CollaborationException {
        String userA[] = new String[1];
        userA[0] = uid;

        CommandData nc = Command.create(Command.GETUSERS, new Boolean(true), userA);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }

        iIMUser[] nlu =  (iIMUser[])Command.getReplyArg1(reply);
        return nlu[0];
    }

    public iIMUser[] getiIMUsersInGroup(String groupuid) throws CollaborationException {
        // false marks the argument as a group UID whose members are wanted.
        CommandData nc = Command.create(Command.GETUSERS, new Boolean(false), groupuid);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        return (iIMUser[])Command.getReplyArg1(reply);
    }


    /**
     * Sends WATCH with the queues; the updates flag is passed on with them. The reply holds three
     * parallel arrays, and position i of each becomes ret[i].
     */
    public UserStatus[] getUserStatus(iIMQueue[] q, boolean updates) throws CollaborationException {
        CommandData nc = Command.create(Command.WATCH, q, new Boolean(updates));
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        Integer[] status = (Integer[])Command.getReplyArg1(reply);
        String[] reason = (String[])Command.getReplyArg2(reply);
        Integer[] prevStatus = (Integer[])Command.getReplyArg3(reply);
        UserStatus[] ret = new UserStatus[q.length];
        // Each reply array must be at least q.length long; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        for(int i=0; i<q.length; i++) {
            ret[i] = new UserStatus(status[i].intValue(), reason[i], prevStatus[i].intValue());
        }

        return ret;
    }

    /**
     * Single-queue form of the array call, returning its only element.
     */
    public UserStatus getUserStatus(iIMQueue q, boolean updates) throws CollaborationException {
        iIMQueue[] qa = new iIMQueue[1];
        qa[0] = q;

        UserStatus[] u = getUserStatus(qa, updates);

        return u[0];
    }

    /**
     * Each wrapper names one server ACL by its string key and leaves the location default to
     * getACL.
     */
    public BooleanAccessControlList getAdminACL(String location) throws CollaborationException {
        return (BooleanAccessControlList)getACL("admin", location, null);
    }
    public BooleanAccessControlList getTopicsAddDelACL(String location) throws CollaborationException {
        return (BooleanAccessControlList)getACL("topicsAddDel", location, null);
    }
    public BooleanAccessControlList getSendAlertsACL(String location) throws CollaborationException {
        return (BooleanAccessControlList)getACL("sendAlerts", location, null);
    }
    public BooleanAccessControlList getRoomsAddDelACL(String location) throws CollaborationException {
        return (BooleanAccessControlList)getACL("roomsAddDel", location, null);
    }
    public BooleanAccessControlList getSaveUserSettingsACL(String location) throws CollaborationException {
        return (BooleanAccessControlList)getACL("saveUserSettings", location, null);
    }
    public BooleanAccessControlList getWatchACL(String location) throws CollaborationException {
        return (BooleanAccessControlList)getACL("watch", location, null);
    }
    /**
     * The destination's own location and the destination object itself identify its ACL.
     */
    public DestinationAccessControlList getDestinationACL(Destination d) throws CollaborationException {
        return (DestinationAccessControlList)getACL("destination", d.getLocation(), d);
    }
    public BooleanAccessControlList getUserACL(String location, iIMUser u) throws CollaborationException {
        return (BooleanAccessControlList)getACL("user", location, u);
    }

    /**
     * Setters pass the same string keys as the getters above, with the ACL object sent as the last
     * argument.
     */
    public void setAdminACL(String location, BooleanAccessControlList acl) throws CollaborationException {
        setACL(acl, "admin", location, null);
    }
    public void setTopicsAddDelACL(String location, BooleanAccessControlList acl) throws CollaborationException {
        setACL(acl, "topicsAddDel", location, null);
    }
    public void setSendAlertsACL(String location, BooleanAccessControlList acl) throws CollaborationException {
        setACL(acl, "sendAlerts", location, null);
    }
    public void setRoomsAddDelACL(String location, BooleanAccessControlList acl) throws CollaborationException {
        setACL(acl, "roomsAddDel", location, null);
    }
    public void setSaveUserSettingsACL(String location, BooleanAccessControlList acl) throws CollaborationException {
        setACL(acl, "saveUserSettings", location, null);
    }
    public void setWatchACL(String location, BooleanAccessControlList acl) throws CollaborationException {
        setACL(acl, "watch", location, null);
    }
    public void setDestinationACL(DestinationAccessControlList acl, Destination d) throws CollaborationException {
        setACL(acl, "destination", d.getLocation(), d);
    }


    /**
     * On servers whose version is not above 3 the method does nothing and returns normally.
     */
    public void saveDestinationProperties(Destination d) throws CollaborationException {
        // on servers newer than 3, send the destination properties to the server for saving.
        if (this._serverVersion > 3) {
            String location = d.getLocation();
            if (location == null || location.equals("")) {
                location = currentServer;
            }
            // Only the destination object is sent; the server works out where to save it.
            CommandData nc = Command.create(Command.SAVEDESTPROPS, d);
            CommandData reply = sendCommand(nc);
            if (reply == null) {
                throw new CollaborationException("No reply from server");
            }
        }
    }


    public void setUserACL(String location, iIMUser u, BooleanAccessControlList acl) throws CollaborationException {
        setACL(acl, "user", location, u);
    }

    /**
     * Each single check sends no object list and access 0, and returns the first flag of the
     * reply.
     */
    public boolean checkAdminACL(String location) throws CollaborationException {
        boolean[] b = checkACL("admin", location, null, 0);
        return b[0];
    }
    public boolean checkTopicsAddDelACL(String location) throws CollaborationException {
        boolean[] b = checkACL("topicsAddDel", location, null, 0);
        return b[0];
    }
    public boolean checkSendAlertsACL(String location) throws CollaborationException {
        boolean[] b = checkACL("sendAlerts", location, null, 0);
        return b[0];
    }
    public boolean checkRoomsAddDelACL(String location) throws CollaborationException {
        boolean[] b = checkACL("roomsAddDel", location, null, 0);
        return b[0];
    }

    public boolean checkSaveUserSettingsACL(String location) throws CollaborationException {
        boolean[] b = checkACL("saveUserSettings", location, null, 0);
        return b[0];
    }

    public boolean checkWatchACL(String location) throws CollaborationException {
        boolean[] b = checkACL("watch", location, null, 0);
        return b[0];
    }

    /**
     * The server's boolean array is returned as is, without checking it against the length of d.
     */
    public boolean[] checkDestinationACL(String location, Destination[] d, int access) throws CollaborationException {
        return checkACL("destination", location, d, access);
    }

    public boolean[] checkUserACL(String location, iIMUser[] u) throws CollaborationException {
        return checkACL("user", location, u,  0);
    }

    /**
     * The shared ACL writer. An empty location becomes the current server, and the command carries
     * name, location, object and ACL in that order.
     */
    private void setACL(Object acl, String name, String location, Object doru) throws CollaborationException {
        if (location == null || location.equals("")) {
            location = currentServer;
        }
        CommandData nc = Command.create(Command.SETACL, name, location, doru, acl);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
    }

    /**
     * The shared ACL reader. It returns the reply's first argument uncast, and the public wrappers
     * cast it.
     */
    private Object getACL(String name, String location, Object doru) throws CollaborationException {
        if (location == null || location.equals("")) {
            location = currentServer;
        }
        CommandData nc = Command.create(Command.GETACL, name, location, doru);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
        return Command.getReplyArg1(reply);
    }

    /**
     * The shared ACL checker. It sends the optional object list and the access level, and returns
     * the server's boolean array.
     */
    private boolean[] checkACL(String name, String location, Object[] doru, int access) throws CollaborationException {
        if (location == null || location.equals("")) {
            location = currentServer;
        }
        CommandData nc = Command.create(Command.CHECKACL, name, location, doru, new Integer(access));
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }

        return (boolean[])Command.getReplyArg1(reply);
    }

    public void subscribe(Destination d, iIMPrincipal u) throws CollaborationException {
        // Sends the destination with the principal being subscribed.
        CommandData nc = Command.create(Command.SUBSCRIBE, d, u);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
    }

    public void unsubscribe(Destination d, iIMPrincipal u) throws CollaborationException {
        CommandData nc = Command.create(Command.UNSUBSCRIBE, d, u);
        CommandData reply = sendCommand(nc);
        if (reply == null) {
            throw new CollaborationException("No reply from server");
        }
    }

     // Observers
    public synchronized void addUserStatusListener(UserStatusListener l) {
        // Copy-on-write: a duplicate is ignored, otherwise a clone with the new listener replaces
        // the vector, so fireUserStatus can iterate without holding the lock.
        if(userStatusListeners.contains(l))
            return;
            Vector v = (Vector) userStatusListeners.clone();
        v.addElement(l);
        userStatusListeners = v;
    }

    public synchronized void removeUserStatusListener(UserStatusListener l) {
        // Removing an absent listener changes nothing; otherwise the vector is replaced by a copy
        // without it.
        if(!userStatusListeners.contains(l))
            return;
        Vector v = (Vector) userStatusListeners.clone();
        v.removeElement(l);
        userStatusListeners = v;
    }

    /**
     * Reads the vector reference once. Later add or remove calls swap in a new vector and leave
     * this snapshot unchanged.
     */
    protected void fireUserStatus(String user, int state, String reason, int prevStatus, CommandData cd) {
        Vector tl;
        tl = userStatusListeners;
        int size = tl.size();
        if (size == 0)
            return;
        // One event object is built and shared by all listeners. It runs on the reader thread, so
        // an exception from a listener ends the reader.
        UserStatus us = new UserStatus(state, reason, prevStatus);
        UserEvent event = new UserEvent(user, us, cd);
        for (int i = 0; i < size; i++) {
            UserStatusListener listener = (UserStatusListener)tl.elementAt(i);
            listener.userStatusChange(event);
        }
    }

    public synchronized void addMsgStatusListener(MsgStatusListener l) {
        // Same copy-on-write scheme as the user status listeners.
        if(msgStatusListeners.contains(l))
            return;
            Vector v = (Vector) msgStatusListeners.clone();
        v.addElement(l);
        msgStatusListeners = v;
    }
    public synchronized void removeMsgStatusListener(MsgStatusListener l) {
        if(!msgStatusListeners.contains(l))
            return;
        Vector v = (Vector) msgStatusListeners.clone();
        v.removeElement(l);
        msgStatusListeners = v;
    }

    /**
     * Delivered on the reader thread from the MSGSTATUS branch; one shared event for all
     * listeners.
     */
    protected void fireMsgStatus(Destination d, Integer ret, String descr, String msgid, CommandData cd) {
        Vector tl;
        tl = msgStatusListeners;
        int size = tl.size();
        if (size == 0)
            return;

        MessageStatusEvent event = new MessageStatusEvent(d, ret, descr, msgid, cd);
        for (int i = 0; i < size; i++) {
            MsgStatusListener listener = (MsgStatusListener)tl.elementAt(i);
            listener.msgStatusChange(event);
        }
    }

    /**
     * Unlike the other two lists, this vector is changed in place, which is why the fire methods
     * clone it under the lock.
     */
    public synchronized void addConnectionStatusListener(ConnectionStatusListener l) {
        if(cfStatusListeners.contains(l)) {
            return;
        }
        cfStatusListeners.addElement(l);
    }

    public synchronized void removeConnectionStatusListener(ConnectionStatusListener l) {
        cfStatusListeners.removeElement(l);
    }

    protected void fireConnectionLost(String reason, int type) {
        Vector tl;
        synchronized(this) { /// XXX TODO -- this could lock the cf object up badly
            // Clones under this object's monitor so a concurrent add or remove cannot change the
            // list during delivery; the listeners themselves are called outside the lock.
            tl = (Vector)(cfStatusListeners.clone());
        }
        int size = tl.size();
        if (size == 0) {
            return;
        }

        // Connection-lost events carry no command data.
        ConnectionEvent event = new ConnectionEvent(reason, type, null);
        for (int i = 0; i < size; i++) {
            ConnectionStatusListener listener = (ConnectionStatusListener)tl.elementAt(i);
            listener.connectionLost(event);
        }
    }

    /**
     * Same snapshot delivery as fireConnectionLost, but the event has type 0 and carries the
     * command data that announced the update.
     */
    protected void fireUpdateAvailable(String update, CommandData cd) {
        Vector tl;
        synchronized(this) { /// XXX TODO -- this could lock the cf object up badly
            tl = (Vector)(cfStatusListeners.clone());
        }
        int size = tl.size();
        if (size == 0) {
            return;
        }

        ConnectionEvent event = new ConnectionEvent(update, 0, cd);
        for (int i = 0; i < size; i++) {
            ConnectionStatusListener listener = (ConnectionStatusListener)tl.elementAt(i);
            listener.updateAvailable(event);
        }
    }
}
