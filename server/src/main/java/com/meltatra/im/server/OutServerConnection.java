/*
 * Keeps a link to one remote server alive and relays commands and status across it. The
 * constructor starts a thread that checks every 30 seconds, drops a disconnected factory and
 * reconnects over SSL or a plain socket. After reconnecting it registers this object for
 * connection, message-status and user-status callbacks, logs in and reissues every stored watch.
 * sendCommand forwards local commands and ties START and STOP to per-destination connections; I/O
 * and timeout failures close the link, telling every watcher its remote users are offline.
 * listenersHT maps each watched uid to the local connections waiting on it and survives
 * reconnects, so those watches can be restored.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.Command;
import com.meltatra.im.net.CommandData;
import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionEvent;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.ConnectionStatusListener;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.MsgStatusListener;
import com.meltatra.im.net.NetIOException;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.SSLConnectionFactory;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.UserStatusListener;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.TimeoutException;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.mozilla.jss.CertDatabaseException;
import org.mozilla.jss.CryptoManager;
import org.mozilla.jss.KeyDatabaseException;
import org.mozilla.jss.crypto.AlreadyInitializedException;
import org.mozilla.jss.ssl.SSLSocket;

class OutServerConnection implements Runnable, MsgStatusListener, UserStatusListener, ConnectionStatusListener {
    private String host;

    private String username;

    private String password;

    private String domain;

    private boolean useSSL;

    SafeResourceBundle res = new SafeResourceBundle("com.meltatra.im.server.NMSBundle");

    private ConnectionFactory cf;

    /**
     * Maps uid to a Vector of listeners. Elements are cast to NMSConnection in userStatusChange,
     * _reissueWatches and _close, so anything registered must be an NMSConnection or a
     * ClassCastException follows.
     */
    private Hashtable listenersHT = new Hashtable();

    /**
     * Cleared only by shutdown; run checks it once per 30-second cycle.
     */
    boolean running = true;

    // ********************************************************************
    // ** MsgStatusListener
    // ********************************************************************

    /**
     * Relays a message status change to the local recipient if it is logged on
     *
     * @param e
     */
    public void msgStatusChange(MessageStatusEvent e) {
        // The first argument of the source message is the recipient queue. Only recipients located
        // on this server, compared ignoring case, are looked up, and any exception from the lookup
        // or send is logged.
        iIMQueue q = (iIMQueue) e.getSourceMessage().args[0];
        if (((Destination) q).getLocation().equalsIgnoreCase(NMS.getName())) {
            Realm r = NMS.getRealm();
            try {
                NMSUser u = r.getUser(q.getUID(), false);
                if (u.isLoggedOn()) {
                    u.send(e.getSourceMessage());
                }
            } catch (Exception err) {
                Log.out.error(res.getString("msg_status_unknown") + err.toString());
            }
        } else {
            Log.out.error(res.getString("msg_status_wrong"));
        }
    }

    // ********************************************************************
    // ** Communication and User listeners
    // ********************************************************************

    public synchronized void addUserListener(UserLogListener l, String uid) {
        // The uid's Vector is created on first use and a listener already present is not added
        // twice. Emptied Vectors stay in the table, so a uid remains tracked once seen.
        Vector listeners = (Vector) listenersHT.get(uid);
        if (listeners == null) {
            listeners = new Vector();
            listenersHT.put(uid, listeners);
        }
        if (listeners.contains(l)) {
            return;
        }
        listeners.addElement(l);
    }

    private synchronized void removeUserListener(UserLogListener l, String uid) {
        Vector listeners = (Vector) listenersHT.get(uid);
        if (listeners == null) {
            Log.out.debug("Error cannot find listener to remove");
            return;
        }
        listeners.removeElement(l);
    }

    /**
     * Notify the recipient that the local (source) is changing status
     *
     * @param e
     */
    public void userStatusChange(UserEvent e) {
        // The incoming status command is forwarded unchanged to each local connection watching the
        // uid; a connection whose sendCommand returns false is unregistered.
        Vector listeners = (Vector) listenersHT.get(e.getUID());
        if (listeners == null) {
            Log.out.debug("never did a watch for" + e.getUID());
            return;
        }
        Vector tl;
        synchronized (this) {
            tl = (Vector) listeners.clone();
        }
        int size = tl.size();
        if (size == 0) {
            return;
        }

        for (int i = 0; i < size; i++) {
            NMSConnection listener = (NMSConnection) tl.elementAt(i);
            if (!listener.sendCommand(e.getSourceMessage())) {
                removeUserListener(listener, e.getUID());
            }

        }
    }

    // ********************************************************************
    // ** Server connection
    // ********************************************************************
    OutServerConnection(String host, String username, String password, boolean useSSL, String domain) {
        this.host = host;
        this.username = username;
        this.password = password;
        this.useSSL = useSSL;
        this.domain = domain;
        // The reconnect loop starts here, so the first connection attempt happens on that thread
        // rather than in the constructor.
        Thread t = new Thread(this);
        t.start();
    }

    public String getName() {
        if (cf != null) {
            return cf.getServerName();
        }
        return null;
    }

    public boolean isConnected() {
        if (cf != null) {
            return cf.isConnected();
        }
        return false;
    }

    public CommandData sendCommand(CommandData cd) {
        return sendCommand(cd, null);
    }

    public CommandData sendCommand(CommandData cd, NMSConnection conn) {
        CommandData reply;
        // With no factory or a lost link the caller gets a reply with code -1 and the
        // Server_is_not text instead of an exception.
        if (!isConnected()) {
            reply = Command.createReply(cd.command, -1, res.getString("Server_is_not"));
            return reply;
        }
        try {
            Destination d;
            Connection c;
            // Should be forwardible commands
            switch (cd.command) {
            case Command.START:
                // With a conn, START attaches it as change listener to the destination's
                // connection, creating one if needed, before forwarding; without a conn the
                // command is only forwarded.
                if (conn == null) {
                    reply = cf.sendCommand(cd);
                } else {
                    d = (Destination) cd.args[0];
                    c = cf.findConnection(d);
                    if (c == null) { // create one
                        c = cf.createConnection(d);
                    }
                    c.addChangeListener(conn);
                    Log.out.debug("Relaying start to destination " + d.getUID() + " on behalf of "
                            + ((iIMPrincipal) conn.getUser()).getUID());
                    reply = cf.sendCommand(cd);
                }
                break;
            case Command.STOP:
                if (conn == null) {
                    reply = cf.sendCommand(cd);
                } else {
                    d = (Destination) cd.args[0];
                    c = cf.findConnection(d);
                    if (c != null) {
                        c.removeChangeListener(conn);
                        // The per-destination connection is removed once its last change listener
                        // is gone.
                        if (!c.hasChangeListener()) {
                            cf.removeConnection(d);
                        }
                    }
                    // Send stop even if c == null because we might have lost
                    // that connection already
                    reply = cf.sendCommand(cd);
                }
                break;
            case Command.ADDMSG:
                if (conn != null) {
                    Message m = (Message) cd.args[0];
                    // Room and topic messages from a local connection are also registered with the
                    // factory through addServerMsg.
                    if ((m instanceof RoomMsg) || (m instanceof TopicMsg)) {
                        Log.out.debug("Relaying remote destination message to local subscribers");
                        cf.addServerMsg(m, conn);
                    }
                }
                // normal process
            default:
                // ADDMSG falls through to here, so room and topic messages are both registered
                // above and sent.
                reply = cf.sendCommand(cd);
            }
        } catch (NetIOException nioe) {
            reply = Command.createReply(cd.command, -1, nioe.getMessage());
            _close();
        } catch (TimeoutException toe) {
            reply = Command.createReply(cd.command, -1, toe.getMessage());
            _close();
        } catch (CollaborationException e) {
            reply = Command.createReply(cd.command, -1, e.getMessage());
        }
        return reply;
    }

    public void run() {
        while (running) {
            synchronized (this) {
                // A factory that lost its link is closed and dropped under the lock, so the null
                // check below reconnects in the same cycle.
                if (cf != null && !cf.isConnected()) {
                    cf.close();
                    cf = null;
                }
            }
            if (cf == null) {
                Properties sp = new Properties();
                sp.put("net.server", "true");
                sp.put("net.nms", host);
                sp.put("net.user", username + "@" + domain);
                sp.put("net.password", password);
                // Pings every 2 * 60 * 1000 = 120000 ms; the value is stored as an Integer via
                // put, not as a String.
                sp.put("net.pinginterval", new Integer(2 * 60 * 1000));
                try {
                    if (useSSL) {
                        Log.out.info("Connection to outbound server using SSL : " + host);
                        SSLConnectionFactory sslcf = new SSLConnectionFactory(sp);
                        cf = sslcf;
                        // Default SSL port, which a "host:port" value overrides. Example:
                        // "relay:9910" gives shost "relay" and port 9910, while "relay" keeps
                        // 9909. A non-numeric port throws into the outer catch and is retried next
                        // cycle.
                        int port = 9909;
                        String shost = host;
                        int n = host.indexOf(':');
                        if (n != -1) {
                            String sport = host.substring(n + 1);
                            port = Integer.parseInt(sport);
                            shost = host.substring(0, n);
                        }

                        try {
                            // The crypto library is initialized with the current directory as its
                            // database location. AlreadyInitializedException is ignored so later
                            // reconnects reuse the first setup, while key or certificate database
                            // failures are logged and rethrown.
                            org.mozilla.jss.InitializationValues vals = new org.mozilla.jss.InitializationValues(".");
                            CryptoManager.initialize(vals);
                        } catch (KeyDatabaseException kdbe) {
                            Log.out.info("Couldn't open the key database");
                            throw kdbe;
                        } catch (CertDatabaseException cdbe) {
                            Log.out.info("Couldn't open the key database");
                            throw cdbe;
                        } catch (AlreadyInitializedException aie) {
                        } catch (Exception e) {
                            throw e;
                        }

                        Socket socket = new SSLSocket(shost, port, null, 0, ApprovalCallback.getInstance(), null);
                        sslcf.connect(socket);
                    } else {
                        Log.out.info("Connection to outbound server using plain socket : " + host);
                        cf = new ConnectionFactory(sp);
                        cf.connect();

                    }
                    // Registered before login and the watch reissue, so the status replies that
                    // follow reach this object.
                    cf.addConnectionStatusListener(this);
                    cf.addMsgStatusListener(this);
                    cf.addUserStatusListener(this);
                    cf.login();
                    Log.out.notice("OutServerConnection#" + hashCode() + " authenticated to outbound server "
                            + cf.getServerName());
                    _reissueWatches();
                } catch (Exception e) {
                    // Any failure closes whatever factory was built and resets cf, so the next
                    // cycle makes a fresh attempt.
                    Log.out.printStackTrace(e);
                    try {
                        if (cf != null) {
                            cf.close();
                        }
                    } catch (Exception na) {
                    }
                    cf = null;
                    Log.out.error("OutServerConnection#" + hashCode() + " Failed to connect to " + host + ": "
                            + e.toString());
                }
            }
            try {
                // Health checks and reconnect attempts happen at most once per 30 seconds; a
                // shutdown is noticed after the current sleep.
                Thread.sleep(30 * 1000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The loop ends after its current sleep, while _close notifies watchers right away.
     */
    public void shutdown() {
        running = false;
        _close();
    }

    /**
     * After a reconnect, sends one WATCH per listener for each tracked uid so the remote server
     * resumes updates, then pushes the resulting status to that listener. The uid is split into
     * local part and domain, with the domain defaulting to this link's server name.
     */
    private synchronized void _reissueWatches() {
        Enumeration e = listenersHT.keys();
        while (e.hasMoreElements()) {
            String id = (String) e.nextElement();
            Vector listeners = (Vector) listenersHT.get(id);
            if (listeners == null) {
                continue;
            }
            Vector tl;
            synchronized (this) {
                tl = (Vector) listeners.clone();
            }
            int size = tl.size();
            if (size == 0) {
                continue;
            }
            iIMQueue newq[] = new iIMQueue[1];
            String name = StringUtility.getLocalPartFromAddress(id);
            String server = StringUtility.getDomainFromAddress(id, getName());
            newq[0] = new iIMQueue(name, server);
            CommandData cmd;
            CommandData reply;
            Integer curStatus, prevStatus;
            String reason;
            CommandData nc = Command.create(Command.WATCH, newq, new Boolean(true));
            for (int i = 0; i < size; i++) {
                NMSConnection listener = (NMSConnection) tl.elementAt(i);
                // The shared command is re-addressed to each listener by setting its user before
                // each send.
                nc.user = listener.getUser();
                reply = sendCommand(nc);

                // A negative reply code reports STATUS_ERROR for both current and previous status
                // with an empty reason; otherwise the first element of each reply array is used,
                // since a single queue was watched.
                if (Command.getReplyCode(reply) < 0) {
                    curStatus = new Integer(UserStatus.STATUS_ERROR);
                    prevStatus = new Integer(UserStatus.STATUS_ERROR);
                    reason = "";
                } else {
                    Integer[] replyStatus = (Integer[]) Command.getReplyArg1(reply);
                    String[] replyreason = (String[]) Command.getReplyArg2(reply);
                    Integer[] replyprevStatus = (Integer[]) Command.getReplyArg3(reply);
                    curStatus = replyStatus[0];
                    prevStatus = replyprevStatus[0];
                    reason = replyreason[0];
                }

                // Sent as a USERSTATUS command so the listener handles it like a live status
                // update.
                cmd = Command.create(Command.USERSTATUS, id, curStatus, reason, prevStatus);
                listener.sendCommand(cmd);
            }
        }
    }

    /**
     * Every listener of every tracked uid gets a 103 command with status and previous status STATUS_OFF,
     * the value NMSUser uses for offline. Uids are kept so _reissueWatches can restore them.
     * Listeners whose send fails are removed.
     */
    private synchronized void _close() {
        if (cf != null) {
            // Runs from sendCommand failures, connectionLost and shutdown; cf is reset afterwards
            // even when it was already null.
            cf.close();
            Enumeration e = listenersHT.keys();
            while (e.hasMoreElements()) {
                String id = (String) e.nextElement();
                Vector listeners = (Vector) listenersHT.get(id);
                if (listeners == null) {
                    continue;
                }
                Vector tl;
                synchronized (this) {
                    tl = (Vector) listeners.clone();
                }
                int size = tl.size();
                if (size == 0) {
                    continue;
                }
                int status = UserStatus.STATUS_OFF;
                int prevStatus = UserStatus.STATUS_OFF;
                String reason = "";
                CommandData cmd = Command.create(Command.USERSTATUS, id, new Integer(status), reason,
                        new Integer(prevStatus));
                for (int i = 0; i < size; i++) {
                    NMSConnection listener = (NMSConnection) tl.elementAt(i);
                    if (!listener.sendCommand(cmd)) {
                        removeUserListener(listener, id);
                    }
                }
            }
        }
        cf = null;
    }

    // implementation of ConnectionStatusListener
    public void connectionLost(ConnectionEvent e) {
        // Watchers are told their users are offline, and run reconnects on its next cycle.
        _close();
    }

    /**
     * Update notices from the factory are ignored.
     */
    public void updateAvailable(ConnectionEvent e) {
    }

}
