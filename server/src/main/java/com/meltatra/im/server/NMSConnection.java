/*
 * Serves one peer socket, either an end-user client or an inbound server, by handing each command
 * that reaches onCommand to a handler and answering through writeCommand. Until AUTH succeeds only
 * HELLO and AUTH are accepted. After a client login, every other command also needs a live SSO
 * session; after a server login, the acting user is taken from each forwarded command instead.
 * Handlers act locally when the destination's domain is this connection's domain, and otherwise
 * relay through forwardToServer, which refuses a second hop. The same object listens for room,
 * topic-storage and presence events and pushes them to the peer, and onClose unregisters it from
 * everything recorded in its start and watch lists.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.BaseMessageImpl;
import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.Command;
import com.meltatra.im.net.CommandData;
import com.meltatra.im.net.Config;
import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomListener;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.LazyDate;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.meltatra.im.util.Worker;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.provider.PollArchiveProvider;
import com.sun.im.service.MessagePart;
import com.sun.im.service.Poll;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class NMSConnection
implements RoomListener, StorageListener, RoomUser, UserLogListener, NMSSocketCallback {

    /**
     * Carries one command to a worker thread so that writeCommand runs off the caller's thread;
     * run does nothing but the write.
     */
    class DelayedWriteCommand implements Runnable {
        /**
         * The command object passed to the constructor; it is held by reference until run.
         */
        CommandData cd;

        public DelayedWriteCommand(CommandData cd) {
            this.cd = cd;
        }

        public void run() {
            writeCommand(cd);
        }
    }

    /**
     * Queues the write on the NMS worker. When getWorker returns null the command is dropped and
     * the caller gets no error, so no caller can count on delivery.
     */
    void writeCommandDelayed(CommandData cd) {
        Worker w = nms.getWorker();
        if (w != null) {
            w.addRunnable(new DelayedWriteCommand(cd));
        }
    }

    /**
     * A false result from writeCommand means the socket is gone, because onClose clears nmsSocket.
     * The listener then removes itself from the source connection so no further events come to a
     * dead connection.
     */
    public void messageAdded(MessageEvent e) {
        if (! writeCommand(e.getSourceMessage()))
            e.getConnection().removeChangeListener(this);
    }

    /**
     * Deletions follow the same rule as additions: if the write fails, the listener unregisters
     * from the event's connection.
     */
    public void messageDeleted(MessageEvent e) {
        if (! writeCommand(e.getSourceMessage()))
            e.getConnection().removeChangeListener(this);
    }

    /**
     * Starting a room produces nothing for the peer, so this callback writes no command.
     */
    public void roomStarted() {
    }

    /**
     * The room connection is cast to Connection to reach removeChangeListener. A failed write
     * unregisters this listener, as for the message events above.
     */
    public void roomUserStatusChange(RoomUserEvent e) {
        if (! writeCommand(e.getSourceMessage()))
            ((Connection)e.getRoomConnection()).removeChangeListener(this);
    }

    /**
     * Topic storage event. The storage's topic becomes the destination of a MSGADDED, so the
     * client files the message under that topic. Unlike the room listener callbacks, a failed
     * write here does not unregister anything.
     */
    public void messageAdded(StorageEvent e) {
        Message  m = e.getMessage();
        Storage s = (Storage)e.getSource();

        CommandData c = Command.create(Command.MSGADDED, s.getTopic(), m);
        writeCommand(c);
    }

    /**
     * Deletions carry only the message id and the topic, not the message body.
     */
    public void messageDeleted(StorageEvent e) {
        Message m = e.getMessage();
        Storage s = (Storage) e.getSource();

        CommandData c = Command.create(Command.MSGDELED, s.getTopic(), m.getMsgid());
        writeCommand(c);
    }

    /**
     * Presence change of a watched user, relayed as USERSTATUS. Both the current and the previous
     * status are sent, together with the reason, so the client can show the transition.
     */
    public void statusChanged(UserLogEvent e) {
        NMSUser u = e.getUser();
        int status = u.getUserStatus();
        int prevStatus = u.getPrevUserStatus();
        String reason = u.getUserStatusReason();

        // Send status to client
        CommandData c = Command.create(Command.USERSTATUS, ((iIMPrincipal)u.getiIMUser()).getUID(), new Integer(status), reason, new Integer(prevStatus));
        writeCommand(c);
    }

    /**
     * Called for a watched user whose presence this viewer may no longer see. Instead of the real
     * status, the peer is told that the user went offline, with the localized Offline reason.
     */
    public void accessDenied( UserLogEvent evt ) {
        NMSUser u = evt.getUser();

        // If the user is already offline, the watcher's view does not change, so no second offline
        // notice is sent.
        if (u.getUserStatus() == UserStatus.STATUS_OFF)
            return;

        // set status offline
        int prevStatus = u.getUserStatus();
        int status = UserStatus.STATUS_OFF;
        String reason = res.getString("Offline");

        // Send status to client
        CommandData c = Command.create(Command.USERSTATUS, ((iIMPrincipal)u.getiIMUser()).getUID(), new Integer(status), reason, new Integer(prevStatus));
        writeCommand(c);
    }

    /**
     * Room message relay from RoomStorage to this participant; the room taken from the storage is
     * the destination.
     */
    public void messageAdded(RoomStorage rs, RoomMsg m) {
        CommandData c = Command.create(Command.MSGADDED, rs.getRoom(), m);
        writeCommand(c);
    }

    /**
     * A null user or a null storage sends nothing. A valid pair is reduced to the user's uid and
     * passed to the String overload.
     */
    public void userAdded(RoomStorage rs, iIMUser u, String note) {
        if (u != null && rs != null)
            userAdded(rs.getRoom(), ((iIMPrincipal)u).getUID(), note);
    }

    /**
     * Room-object form of the same notice; a null user sends nothing.
     */
    public void userAdded(Room r, iIMUser u, String note) {
        if (u != null)
            userAdded(r, ((iIMPrincipal)u).getUID(), note);
    }

    /**
     * Peers newer than protocol 3.0 get the join note as a fourth argument, and older peers get
     * the three-argument form. For example, a HELLO protocol string "3.0" gives _peerVersion 3.0,
     * which is not greater than 3.0, so the note is left out.
     */
    public void userAdded(Room r, String uid, String note) {
        CommandData c;
        if (_peerVersion > 3.0f)
            c = Command.create(Command.ROOMUSERSTATUS, r, uid, "on", note);
        else
            c = Command.create(Command.ROOMUSERSTATUS, r, uid, "on");

        writeCommand(c);
        Log.out.debug(uid + ": user " + uid + " added to " + r.getUID());
    }

    /**
     * Mirror of userAdded that sends status "off". Unlike the userAdded overloads it has no null
     * checks, so rs and u must both be non-null.
     */
    public void userRemoved(RoomStorage rs, iIMUser u, String note) {
        Room r = rs.getRoom();
        String uid = ((iIMPrincipal)u).getUID();
        CommandData c;
        if (_peerVersion > 3.0f)
            c = Command.create(Command.ROOMUSERSTATUS, r, uid, "off", note);
        else
            c = Command.create(Command.ROOMUSERSTATUS, r, uid, "off");
        writeCommand(c);
        Log.out.debug(uid + ": user " + uid + " removed from " + r.getUID());

    }

    /**
     * Return iIMUser associated with this connection
     * @return iIMUser associated with this connection
     */
    public iIMUser getUser() {
        return user;
    }

    /**
     * Send message to user associated with this connections
     * @param u user to send message to
     * @param m Message to send
     */
    public void sendMessage(iIMUser u, Message m) {
        // The recipient is wrapped as a queue destination, so the message arrives at the peer as a
        // MSGADDED on that user's own queue.
        Destination d = new iIMQueue(u);
        CommandData cd = Command.create(Command.MSGADDED, d, m);
        writeCommand(cd);
    }

    /**
     * <P>sendCommand is a general method that can take any CommandData and
     *  write it to the stream.</P>
     *
     * @param cd CommandData
     * @return true if there are no stream errors
     */
    public boolean sendCommand(CommandData cd) {
        return writeCommand(cd);
    }

    /**
     * Owning server. It supplies the worker, the client and inbound-server registries, the
     * outbound servers and the forwarding used by forwardToServer.
     */
    private NMS nms;
    /**
     * Cleared by onClose. writeCommand, close and onClose all treat null as "already closed".
     */
    private NMSSocket nmsSocket;

    /**
     * Localized strings for replies and log text, looked up by key, for example respond_ok or
     * Access_Denied.
     */
    SafeResourceBundle res = new SafeResourceBundle("com.meltatra.im.server.NMSBundle");

    // Client Data
    boolean authed = false;
    /**
     * Set once an inbound server has authenticated on this socket. It switches domain checks to
     * this server's own name and makes onCommand take the user from each command.
     */
    boolean serverConnection = false;
    /**
     * Unmasked login name. For server logins it is the peer address, and its local part keys the
     * inbound connection.
     */
    private String uid;
    /**
     * Realm-side user of a client login; handleSetUserStatus changes its status, and handleAuth
     * uses it for duplicate-logon detection.
     */
    private NMSUser nmsUser;
    /**
     * Identity that policy and ACL checks run against: the logged-in user for clients, and the
     * per-command user for server connections.
     */
    private iIMUser user;
    /**
     * NMSUser objects whose connection handleStartQueue set to this; onClose detaches them without
     * a logoff event.
     */
    private Vector     queuesStartList = new Vector(5);
    /**
     * Fully qualified names of the rooms joined. Being a set, it keeps each name once. The names
     * are resolved again with RoomStorage.get at close time.
     */
    private HashSet    roomsStartList = new HashSet();
    /**
     * Topic Storage objects this connection listens to; onClose removes the listener from each.
     */
    private Vector     topicsStartList = new Vector(5);
    /**
     * Users this connection watches as presence listener; onClose removes the listener from each.
     */
    private Vector     watchesList = new Vector(20);
    /**
     * Refreshed on every received command, including PING, and read through
     * getLastNetworkActionTime.
     */
    private Date       lastNetworkAction = LazyDate.getDate();
    // get Instance of UserSettings
    private UserSettings us  = UserSettings.get();
    /**
     * Protocol version of the peer, set by handleHello. Until then it counts as 6.0, so room
     * presence notices include the note.
     */
    private float _peerVersion = 6.0f;
    /**
     * Taken from the optional fourth AUTH argument. Only a primary login replaces an existing
     * logon and has its subscriptions torn down in onClose.
     */
    private int loginType = ConnectionFactory.LOGINTYPE_PRIMARY;
    /**
     * When false, handleAddMsg rejects any message that carries attachments.
     */
    private boolean allow_file_transfer = true;
    private ArchiveProviders archive = ArchiveProviders.getArchiveProvider();


    static final String ONLINESTATUS_MANAGE_ATTR = "sunIMAllowOnlineStatusManage";
    static final String ALERTS_ACCESS_ATTR       = "sunIMAllowAlertsAccess";
    static final String CHAT_INVITE_ATTR         = "sunIMAllowChatInvite";
    static final String CHAT_ACCESS_ATTR         = "sunIMAllowChatAccess";
    /**
     * Property text written for a user who has no file properties when checkMigration runs.
     */
    private static final String defaultProp      = "FIRST_TIME_IN=false\n";


    /**
     * Registers this as the socket's callback, then greets the peer with HELLO. If building or
     * sending the greeting throws, the error is logged and the socket is closed.
     */
    public NMSConnection(NMS n, NMSSocket s) {
        nms = n;
        nmsSocket = s;
        nmsSocket.setCallback(this);
        // greet the peer
        try {
            CommandData nc = Command.create(Command.HELLO, "3.0", NMS.VERSION, ConnectionFactory.VERSION, "");
            sendCommand(nc);
            Log.out.debug("Sent HELLO");
        } catch (Exception e) {
            Log.out.error("Initial new client " + e.toString());
            Log.out.printStackTrace(e);
            close();
        }
    }

    /**
     * Every log line starts with "uid: " (or the localized unknown label before login), then the
     * message and a trailing space, so callers can append details directly.
     */
    public StringBuffer createLogBuffer(String msg) {
        StringBuffer b = new StringBuffer();
        startLogMsg(b);
        b.append(msg);
        b.append(" ");
        return b;
    }

    public String createLogString(String msg) {
        StringBuffer b = createLogBuffer(msg);
        return b.toString();
    }


    private void startLogMsg(StringBuffer b) {
        if (user != null )
            b.append(((iIMPrincipal)user).getUID());
        else
            b.append(res.getString("unknown"));

        b.append(": ");
    }

    /**
     * Builds the archive access list for an alert and passes it on. It returns at once when
     * archiving is disabled.
     */
    private void archiveMessage( Message m ) {

        if ( !archive.enabled() ) {
            return;
        }

        LinkedList l = new LinkedList();

        // The sender joins the access list when the message asks for archiving or archiving is
        // automatic. The QueueMsg cast matches the only caller shown, handleAddQueueMsg, which
        // handles alerts.
        if ( ((QueueMsg)m).archiveEnabled() ||
             archive.autoArchive() )  {
            l.add(m.getFrom().getUID());
        }

        Realm r = NMS.getRealm();

        // Poll replies skip the recipient lookup. For other messages, each recipient whose user
        // has alert archiving is added. A failed lookup is logged and that recipient is left out,
        // so one unknown address does not stop the others.
        if (!m.getContentType().equals("net/pollreply")) {
            Destination[] to = m.getTo();
            for (int i = 0; i < to.length; i++) {
                try {
                    NMSUser u = r.getUser(user, to[i].getUID());
                    if (u.hasAlertArchiving())
                        l.add(to[i].getUID());
                } catch (Exception e) {
                    Log.out.warning("Recipient " + to[i].getUID() + " not found");
                    Log.out.printStackTrace(e);
                }
            }
        }

        // Even an empty list is non-null, so this path always reaches the access-list branch of
        // the three-argument method, never the default onMessage.
        archiveMessage(l, m, null);
    }

    private void archiveInviteMessage( Destination inviteTo, Message m  ) {
        archiveMessage(null, m, inviteTo);
    }

    /**
     * Routes one message to the archive provider. Polls and poll answers go to the poll archive
     * when it is enabled and the message is marked for archiving or auto archiving is on. Invites
     * with a target go to onInvite. Everything else goes to onMessage, with or without the access
     * list.
     */
    private void archiveMessage(List accessList, Message m, Destination inviteTo)
    {
        if ( !archive.enabled() ) {
            return;
        }

        String ct = m.getContentType();

        // When this condition fails, polls and poll answers fall through and are archived as plain
        // messages below.
        if ( archive.isPollArchiveEnabled()
             && (((QueueMsg)m).archiveEnabled()
                 || archive.autoArchive() )
             ) {

            if (ct.equals("net/poll")) {
                // archive the poll itself
                Hashtable ht = (Hashtable) m.getBody();
                // Only the presence of a CUSTOM key matters, not its value.
                boolean allowCustom = false;

                if (ht.get("CUSTOM") != null) {
                    allowCustom = true;
                }
                
                // A missing poll type defaults to "open" and a missing access setting to
                // "private".
                String pollType = (String) ht.get("POLLTYPE");
                
                if (pollType == null) {
                    pollType = "open";
                }
                
                String pollAccess = (String) ht.get("POLLACCESS");
                
                if (pollAccess == null) {
                    pollAccess = "private";
                }
                
                // The poll is keyed by the message id. Answers are later filed through the reply's
                // correlation id.
                Poll poll = new Poll(m.getMsgid(), m.getSubject(), (List) ht.get("BODY"), allowCustom, pollType, pollAccess);

                ((PollArchiveProvider)archive).newPoll(m.getFrom().getUID(), poll);
                // A poll archived here is not also archived as a plain message; the same holds for
                // answers below.
                return;
            } else if (ct.equals("net/pollreply")) {
              
                // archive the answer to a poll

                ((PollArchiveProvider)archive).pollAnswer(m.getFrom().getUID(),
                                                          ((QueueMsg)m).getCorrelationMsgId(),
                                                          (String) m.getBody());
                return;
            }
        }

        BaseMessageImpl message = new BaseMessageImpl(m);

        // Invite archiving needs both a target and the net/invite type. A message with a target
        // but another type falls through to the access-list checks.
        if (inviteTo != null && ct.equals("net/invite")) {

            archive.onInvite(inviteTo.getFQName(), message);

        } else if (accessList != null) {

            archive.onMessage(accessList, message);
            Log.out.debug("Archiving message with access list: " + accessList);

        } else {

            archive.onMessage(message);
            Log.out.debug("Archiving message with default access list");

        }
    }

    /**
     * Conference and news messages are archived by the destination's fully qualified name. Topics
     * go to the news archive when that is enabled, and otherwise are treated like room messages.
     */
    private void archiveConferenceMessage(Destination d,
                                          Message m) {
        if (! archive.enabled() ) {
            return;
        }

        BaseMessageImpl message = new BaseMessageImpl(m);

        // Which provider call is made depends on both the destination kind and the news archive
        // switch.
        if ( d instanceof Topic &&
             archive.isNewsArchiveEnabled() ) {
            ((NewsArchiveProvider)archive).onNewsMessage(d.getFQName(), message);
        } else {
            archive.onConferenceMessage(d.getFQName(), message);
        }
    }

    /**
     * Join or subscribe event for the archive. It is skipped before login because there is no user
     * uid yet.
     */
    private void archiveStart(Destination d) {
        if ( archive.enabled() && user != null ) {
            if ( d instanceof Topic &&
                 archive.isNewsArchiveEnabled() ) {
                ((NewsArchiveProvider)archive).onSubscribe(d.getFQName(), ((iIMPrincipal)user).getUID());
            } else {
                archive.onJoin(d.getFQName(), ((iIMPrincipal)user).getUID());
            }
        }
    }

    /**
     * Leave or unsubscribe counterpart of archiveStart, with the same topic and news-archive
     * split.
     */
    private void archiveStop(Destination d) {
        if ( archive.enabled() && user != null ) {
            if ( d instanceof Topic &&
                 archive.isNewsArchiveEnabled() ) {
                ((NewsArchiveProvider)archive).onUnsubscribe(d.getFQName(), ((iIMPrincipal)user).getUID());
            } else {
                archive.onLeave(d.getFQName(), ((iIMPrincipal)user).getUID());
            }
        }
    }

    /**
     * Records creation of a destination by this user; called after a topic or temporary room is
     * created.
     */
    private void archiveSetup(Destination d) {
        if ( archive.enabled() && user != null ) {
            archive.onSetup(d.getFQName(), ((iIMPrincipal)user).getUID());
        }
    }

    /**
     * Records the closing of a destination, used when a topic is removed or a room is removed or
     * emptied.
     */
    private void archiveClose(Destination d) {
        if ( archive.enabled() && user != null ) {
            archive.onClose(d.getFQName(), ((iIMPrincipal)user).getUID());
        }
    }

    /**
     * Sets this user's archive flag on a local room. The reply is OK in every case, including when
     * the destination is not a local room or no user is logged in.
     */
    private void handleSetArchive(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        Destination d = (Destination)cd.args[0];
        boolean b = ((Boolean)cd.args[1]).booleanValue();
        // Order matters: the null check on user comes before isLocal, which dereferences user for
        // client connections.
        if (user != null && (d instanceof Room) && isLocal(d)) {
            RoomStorage store = RoomStorage.get((Room)d);
            store.setArchive(user, b);
        }
        CommandData reply = Command.createReply(cd.command, 0, res.getString("respond_ok"));
        writeCommand(reply);
    }

    /**
     * Runs the server's content converter over each part of the message, in list order; typing
     * notices are skipped. With no converter configured nothing happens. The return value is 0 on
     * every path, so failures show only as exceptions, which handleAddMsg turns into an error
     * reply.
     */
    private int convert(Message m) throws Exception {
        int rc = 0;
        if (nms.converter != null) {
            // skip typing
            String ct = m.getContentType();
            // Typing notices are never converted, whatever their parts hold.
            if (ct.startsWith("net/typing"))
                return 0;
            // The BaseMessageImpl wrapper gives access to the parts as MessagePart objects for the
            // converter.
            BaseMessageImpl message = new BaseMessageImpl(m);
            Iterator i = message.getPartsAsList().iterator();
            while (i.hasNext()) {
                MessagePart part = (MessagePart)i.next();
                nms.converter.convert(part);
            }
            return rc;
        }
        return rc;
    }

    /**
     * Forward a command to a remote server
     * @param serverName the remote server
     * @param cd the command
     */
    public CommandData forwardToServer(String serverName, CommandData cd) {
        // Only one hop is allowed: a command that arrived from another server is never relayed
        // again. The caller gets a -1 reply instead.
        CommandData reply;
        if (serverConnection) {
            reply = Command.createReply(cd.command, -1,
                                        res.getString("cannot_send_commands"));
            Log.out.error(createLogString("Only one server hop allowed"));
            return reply;
        }
        // The acting user travels inside the command, so the receiving server's onCommand can set
        // its user from cd.user.
        cd.user = user;
        return nms.forwardToServer(serverName, cd, this);
    }

    /**
     * Sets the groups sent by an inbound server
     * @param cd CommandData
     */
    protected void handleSendGroups(CommandData cd) {
        // Stores the groups an inbound server announces, keyed by this connection's uid. Client
        // connections get an error reply; both cases are answered.
        CommandData reply;
        StringBuffer l = createLogBuffer(Command.toString(cd));
        if (! serverConnection) {
            reply = Command.createReply(cd.command, -1,
                                        res.getString("Server_command_only"));
            l.append("failed : server command only");
            Log.out.error(l.toString());
        } else {
            reply = Command.createReply(cd.command, 0,
                                        res.getString("respond_ok"));

            // The first argument must be an NMSGroup array; the cast fails for anything else, and
            // onCommand reports that as an error reply.
            NMSGroup[] ga = (NMSGroup[]) cd.args[0];
            nms.setInboundGroups(uid, ga);
            Log.out.info(l.toString());
        }
        writeCommand(reply);
    }

    /**
     * For a server connection, local means this server's own name. For a client, it means the
     * user's own domain, so users of another hosted domain see only that domain as local. Case is
     * ignored.
     */
    private boolean isLocal( Destination d ) {
        String domain = d.getLocation();

        if ( serverConnection ) {
            return domain.equalsIgnoreCase(NMS.getName());
        } else {
            return domain.equalsIgnoreCase(((iIMPrincipal)user).getServer());
        }
    }

    /**
     * The principal form always compares against the user's server, whether or not this is a
     * server connection.
     */
    private boolean isLocal( iIMPrincipal p ) {
        String domain = p.getServer();

        if ( domain.equalsIgnoreCase( ((iIMPrincipal)user).getServer() ) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the principal's domain is this server's own name. Several handlers relay to
     * outbound servers only for such users.
     */
    private boolean belongsToDefaultDomain( iIMPrincipal p ) {
        return (p.getServer().equalsIgnoreCase( NMS.getName() ));
    }

    /**
     * Migrates the user's settings into LDAP when the property store is LDAP
     * and the user has no "sunimuserproperties" yet: the properties and the
     * presence ACL are copied from the file settings. The files are left untouched.
     */
    private void checkMigration(iIMUser user) throws Exception {

        // The chosen property store is logged on every login before the check.
        Log.out.debug("checkMigration(): NMS.getPropStore = " + NMS.getPropStore());

        // Any other store setting needs no copying, so the method returns at once.
        if (NMS.getPropStore() != 1)
            return;

        Set p = ((iIMPrincipal)user).getValueSet("sunimuserproperties");

        // Existing properties mean migration already happened, so later logins skip the copy.
        if (p == null || p.isEmpty()) {

            Log.out.debug("Performing online migration for "+
                          ((iIMPrincipal)user).getUID());

            // save all settings from the user files to ldap
            // everything in one go
            Map m = new HashMap();
            FileUserSettings fileUserSettings = new FileUserSettings();
            LDAPUserSettings ldapUserSettings = new LDAPUserSettings();

            Properties prop = fileUserSettings.getUserProperties(user);
            if ((prop != null) && (prop.size() != 0)) {
                // Properties are serialized with Properties.store, using the display name as the
                // header comment, and saved as a single value.
                ByteArrayOutputStream t = new ByteArrayOutputStream();
                prop.store(t, ((iIMPrincipal)user).getDisplayName());
                Set v = new HashSet();
                v.add(t.toString());
                m.put("sunimuserproperties", v);
            } else {
                // no stored properties: start with FIRST_TIME_IN=false
                Set v =  new HashSet();
                v.add(defaultProp);
                m.put("sunimuserproperties", v);
                ((iIMPrincipal)user).setAttribute("sunimuserproperties", v);
            }

            // All collected attributes are written in one call.
            ldapUserSettings.saveUserAttributes(m, user);

            // copy the presence ACL from the file into LDAP
            BooleanAccessControlList bacl = fileUserSettings.getPresenceACL(user);
            if (bacl != null)
                ldapUserSettings.savePresenceACL(user, bacl);
        }
    }

    /**
     * Handles client and server logins. A client login tries each realm, builds the Config reply
     * and registers the connection. A server login checks the inbound server password and marks
     * this as a server connection. Every failure replies -1, and all but the duplicate-AUTH case
     * also close the socket.
     */
    protected void handleAuth(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        // A second AUTH on an authenticated socket is refused, but the socket stays open.
        if (authed) {
            CommandData reply = Command.createReply(Command.AUTH, -1,
                                                    res.getString("duplicate_auth_is"));
            writeCommand(reply);
            l.append("already authenticated ");
            Log.out.error(l.toString());
            return;
        }

        // the username and "password" arrive XOR masked
        String tu = (String)cd.args[0];
        String tp = (String)cd.args[1];

        char[] ua = new char[tu.length()];
        char[] pa = new char[tp.length()];

        tu.getChars(0, tu.length(), ua, 0);
        tp.getChars(0, tp.length(), pa, 0);

        // remove xor mask
        for (int i = 0; i < ua.length; i++)
            ua[i] ^= 186;

        for (int i = 0; i < pa.length; i++)
            pa[i] ^= 190;

        // XOR is its own inverse (x ^ k ^ k == x), so XORing each char again with the fixed value
        // gives back the text the client masked. The name and the password use different values.
        uid = new String(ua);
        String password = new String(pa);

        boolean serverLogin = false;
        // An optional third argument marks a server-to-server login and an optional fourth selects
        // the login type. With two arguments the login is a primary client login.
        if (cd.args.length >= 3) {
            serverLogin = ((Boolean) cd.args[2]).booleanValue();
        }

        if (cd.args.length > 3)
            loginType = ((Integer) cd.args[3]).intValue();

        l.append(" LoginType="+loginType);

        if (serverLogin == false) {
            l.append(" ");
            l.append(this.uid);
            l.append(": ");

            // Realms are tried in order until one authenticates. A null result or any exception
            // moves on to the next realm.
            List realms = NMS.getRealms();
            Iterator i = realms.iterator();
            CommandData reply;
            while (i.hasNext()) {
                Realm r = (Realm)i.next();
                Log.out.debug("Trying the realm " + r.getClass().toString());
                try {
                    nmsUser = r.auth(this.uid, password);
                    if (nmsUser == null) {
                        l.append("failed");
                        Log.out.info(l.toString());
                    } else {
                        l.append("passed");
                        this.user = nmsUser.getiIMUser();
                        // Migration runs before user settings are read for the Config, so the
                        // reply already reflects the migrated copy.
                        checkMigration(user);
                        IMPolicy.print(this.user);

                        // Only a primary login displaces an existing session: the old one is told
                        // BYE and its connection is dropped. Other login types leave the existing
                        // session in place.
                        if (nmsUser.isLoggedOn() && loginType == ConnectionFactory.LOGINTYPE_PRIMARY ) {
                            CommandData closecd = Command.create(Command.BYE, "duplicate connection");
                            nmsUser.send(closecd);
                            l.append(" (duplicate logon) ");
                            nmsUser.deleteConnection(true);
                        }
                        l.append(" users(");
                        // The logged count is one more than the current count because this
                        // connection is added just below.
                        l.append(nms.getClientConnectionCount() + 1);
                        l.append(")");
                        Log.out.info(l.toString());

                        // When the server refuses another client connection, the peer gets "Too
                        // many Users" and the socket closes before authed is set.
                        if (nms.addClientConnection(this) == false) {
                            Log.out.error("Too many users for current license");
                            reply = Command.createReply(Command.AUTH, -1,
                                                        "Too many Users");
                            writeCommand(reply);
                            close();
                            return;
                        }
                        // The user's presence ACL comes from user settings and is attached to the
                        // realm user.
                        nmsUser.setACL(us.getPresenceACL(this.user));
                        // From here on onCommand accepts every command from this socket.
                        authed = true;
                        Settings s = Settings.getSettings();

                        // Config bundles what the client needs at start: its own user, server,
                        // outbound servers, queues, migrated properties, and subscribed rooms and
                        // topics. Groups are sent empty because they travel inside config.me.
                        Config config = new Config();
                        config.me = this.user;
                        config.server = ((iIMPrincipal)this.user).getServer();
                        config.servers = this.nms.getOutboundServers();
                        // config.me contains groups
                        config.groups =  new iIMGroup[0];
                        config.queues = s.getQueues(this.user);
                        config.userSettings = RosterManager.migrate(this.user, us.getUserProperties(this.user));
                        config.rooms  = RosterManager.getSubscribedRooms(this.user, this);
                        config.topics = RosterManager.getSubscribedTopics(this.user);

                        // Set the pingInterval as the timeout
                        ((iIMPrincipal)config.me).setAttribute("net.pinginterval", Integer.toString(nms.getClientTimeout()));

                        // Attributes on config.me carry the ping interval, which is the client
                        // timeout, and whether archiving is on.
                        if ( archive.enabled() ) {
                            ((iIMPrincipal)config.me).setAttribute("net.archive.enabled",
                                                                   "true");
                        }

                        reply = Command.createReply(Command.AUTH, 0,
                                                    res.getString("respond_ok"), config);
                        writeCommand(reply);

                        // The archive login is recorded only after the AUTH reply is written.
                        if ( archive.enabled() ) {
                            archive.onLogin(((iIMPrincipal)this.user).getUID());
                        }

                        // The first realm that succeeds ends the search.
                        break;
                    }
                } catch (RealmException re) {
                    l.append("failed - unknown user");
                    Log.out.error(l.toString());
                } catch (AclException aclException) {
                    l.append("failed to get User's acl");
                    Log.out.error(l.toString());
                } catch (Exception e) {
                    Log.out.printStackTrace(e);
                    l.append(e.toString());
                    Log.out.error(l.toString());
                }
            }

            // No realm accepted the credentials: reply with Authentication_Failed and close.
            if (authed == false) {
                reply = Command.createReply(Command.AUTH, -1,
                                            res.getString("Authentication_Failed"));
                writeCommand(reply);
                close();
            }

            return;
        }

        // Server login: the local part of the peer address names the inbound server, and the
        // domain part is registered with its connection.
        String local = StringUtility.getLocalPartFromAddress(this.uid);
        String domain = StringUtility.getDomainFromAddress(this.uid, null);
        // Only one inbound connection per server name is kept.
        NMSConnection c = nms.getInboundConnection(local);
        // A second connection for the same name is refused and closed. The old one is then pinged;
        // if that write fails it is closed, or removed with disconnected when close throws.
        if (c != null) {
            l.append(local);
            l.append(" : server already connected");
            Log.out.error(l.toString());
            CommandData reply = Command.createReply(Command.AUTH, -1,
                                                    res.getString("Server_already"));

            writeCommand(reply);
            close(); // close new connection
            Log.out.info("Pinging existing connection to verify that it is still up");
            CommandData ping = Command.create(Command.PING);
            // A false result means the old socket is already closed, so it is treated as stale.
            if (!c.writeCommand(ping)) {
                Log.out.info("Stale connection");
                try {
                     c.close();
                }
                catch (Exception ce) {
                      nms.disconnected(c);
                }

                // If the stale connection is still registered after close, disconnected removes it
                // from the registry directly.
                NMSConnection current = nms.getInboundConnection(local);
                if (current != null && current == c)
                    nms.disconnected(c); // manually cleanup hash - only updates data structure without any action
            }
        } else {
            // Server password check. On success the connection is registered under the local name,
            // and serverConnection makes later commands act for the forwarded user.
            if (nms.authInboundServer(local, password)) {
                l.append(this.uid);
                l.append(": server connected");
                nms.setInboundServerConnection(local, this, domain);
                serverConnection = true;
                authed = true;

                // The reply's Config carries only this server's name.
                Config config = new Config();
                config.server = NMS.getName();
                        CommandData reply = Command.createReply(Command.AUTH, 0,
                                            res.getString("respond_ok"), config, null);

                writeCommand(reply);
                Log.out.info(l.toString());
            } else {
                l.append(local);
                l.append(": server auth failed");
                Log.out.error(l.toString());
                CommandData reply = Command.createReply(Command.AUTH, -1,
                                                        res.getString("Authentication_Failed"));
                writeCommand(reply);
                close();
            }
            return;
        }
    }

    /**
     * Server connections cannot save settings. A client needs the change-settings policy and may
     * write only its own settings unless it is an admin; a null target means the caller.
     */
    protected void handleSaveSettings(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        CommandData reply;

        // Refused before any policy check and answered with Access_Denied.
        if (serverConnection) {
            l.append(res.getString("server_connection_can"));
            Log.out.error(l.toString());
            reply = Command.createReply(Command.SAVESETTINGS, -1,
                            res.getString("Access_Denied"));
            writeCommand(reply);
            return;
        }

        // The policy is checked for the caller, not for the target user.
        if (IMPolicy.canChangeSettings(user)) {
            iIMUser u = (iIMUser) cd.args[0];
            if (u == null) {
                u = this.user;
            }

            // Check that the user is saving their settings.
            if (!(((iIMPrincipal)u).getUID().equalsIgnoreCase(((iIMPrincipal)this.user).getUID())) &&
                !IMPolicy.isAdmin(this.user)) {
                l.append(": Access Denied");
                Log.out.warning(l.toString());
                reply = Command.createReply(Command.SAVESETTINGS, -1,
                                res.getString("Access_Denied"));
                writeCommand(reply);
                return;
            }

            Log.out.info(l.toString());
            // args[1] is the full Properties set to store.
            Properties p = (Properties) cd.args[1];
            boolean merge = false;

            // The optional third argument is passed as the merge flag to saveUserProperties; it is
            // false when absent.
            if (cd.args.length >= 3) {
                Boolean b = (Boolean) cd.args[2];
                merge = b.booleanValue();
            }

            try {
                us.saveUserProperties(p, u, merge);
                reply = Command.createReply(Command.SAVESETTINGS, 0,
                                            res.getString("respond_ok"));
            } catch (Exception e) {
                // A save failure is reported with the exception text as the reply message.
                reply = Command.createReply(Command.SAVESETTINGS, -1, e.toString());
            }
            writeCommand(reply);
        } else {
            l.append(": access denied");
            Log.out.warning(l.toString());
            reply = Command.createReply(Command.SAVESETTINGS, -1,
                                        res.getString("Access_Denied"));
            writeCommand(reply);
        }
    }

    /**
     * Reads stored properties under the same ownership rule as saving (self or admin), but needs
     * no change-settings policy. Server connections are refused.
     */
    protected void handleGetSettings(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        CommandData reply;

        if (serverConnection) {
            l.append(res.getString("server_connection_can"));
            Log.out.error(l.toString());
            reply = Command.createReply(Command.GETSETTINGS, -1,
                            res.getString("Access_Denied"));
            writeCommand(reply);
            return;
        }
        // A null target means the caller's own settings.
        iIMUser u = (iIMUser) cd.args[0];
        if (u == null) {
            u = this.user;
        }

        Log.out.debug("Command getsettings: " + ((iIMPrincipal)u).getUID() + " getting user properties ");
        // Check permissions - user is owner.
        if (!(((iIMPrincipal)u).getUID().equalsIgnoreCase(((iIMPrincipal)this.user).getUID())) &&
            !IMPolicy.isAdmin(this.user)) {
            l.append("access denied");
            Log.out.warning(l.toString());
            reply = Command.createReply(Command.GETSETTINGS, -1,
                            res.getString("Access_Denied"));
            writeCommand(reply);
            return;
        }

        Log.out.info(l.toString());
        Log.out.debug("Command getsettings: " + ((iIMPrincipal)u).getUID() + " getting user properties ");
        try {

            Properties p = us.getUserProperties(u);

            reply = Command.createReply(Command.GETSETTINGS, 0,
                                        res.getString("respond_ok"), p);

        } catch (Exception e) {
            reply = Command.createReply(Command.GETSETTINGS, -1, e.toString());
        }
        writeCommand(reply);
    }

    /**
     * Answers whether user args[0] belongs to group args[1]. The reply argument is a Boolean.
     */
    protected void handleIsMemberOf (CommandData cd) {
        Log.out.info(createLogString(Command.toString(cd)));
        iIMUser u = (iIMUser) cd.args[0];
        iIMGroup g = (iIMGroup) cd.args[1];

        // The domain that counts as local: this server for server connections, the user's domain
        // for clients.
        String userDomain = null;
        if(serverConnection)
            userDomain = NMS.getName();
        else
            userDomain = ((iIMPrincipal)user).getServer();

        // Answered here when the group is in the local domain or the request came from another
        // server. Any lookup failure answers false rather than an error.
        if((serverConnection) || (((iIMPrincipal)g).getServer().equalsIgnoreCase(userDomain))) {
            Boolean ret = null;
            try {
                Realm r = NMS.getRealm();
                NMSGroup nmsg = r.getGroup(this.user, ((iIMPrincipal)g).getUID());
                ret = new Boolean(nmsg.hasMember( u));
            }
            catch(Exception e) {
                ret = new Boolean(false);
            }
            CommandData reply = Command.createReply(Command.ISMEMBEROF, 0,
            res.getString("respond_ok"), ret);

            writeCommand(reply);
        }
        else {
            // Only default-domain users look further: each outbound server is asked in turn until
            // one answers true. The last reply received is what the client gets.
            if (userDomain.equalsIgnoreCase(NMS.getName()) ) {
                /*
                 * The group belongs to another domain:
                 * send the query to all outbound servers until found.
                 */
                String[] servers = this.nms.getOutboundServers();
                CommandData reply = null;
                for(int i=0;i<servers.length;i++) {
                    reply = forwardToServer(servers[i], cd);
                    Boolean returnCode = (Boolean) Command.getReplyArg1(reply);
                    if (returnCode.booleanValue())
                        break;
                }
                writeCommand(reply);
            }
            else {
                Log.out.error("handleisMemberOf: user "+((iIMPrincipal)user).getUID()+"of non default domain " +
                "group " +((iIMPrincipal)g).getUID()+" belongs to domain "+((iIMPrincipal)g).getServer());
            }
        }
    }

    /**
     * Joins a topic. It needs at least READ and replies with the granted access level, then
     * replays the stored messages and registers as listener. Later additions arrive through
     * messageAdded(StorageEvent).
     */
    protected void handleStartTopic(CommandData cd, Topic t, boolean bArchive) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append("topic ");
        l.append(((Destination) t).getName());
        l.append(" ");
        CommandData reply;
        // The access level is looked up once and both decides the join and is returned to the
        // client.
        int access = DestinationAcl.getAccess(t, this.user);
        if (access >= DestinationAccessControlList.READ) {
            Storage store = Storage.get(((Destination)t).getFQName());
            // A topic with no Storage is reported as not existing, even when access was granted.
            if (store == null) {
                l.append(": does not exist");
                Log.out.error(l.toString());
                reply = Command.createReply(Command.START, -1,
                                            res.getString("does_not_exist"));
                writeCommand(reply);
                return;
            }
            Log.out.info(l.toString());
            reply = Command.createReply(Command.START, 0,
                                        res.getString("respond_ok"), new Integer(access));
            writeCommand(reply);

            // The archive join is recorded after the START reply and before the replay.
            archiveStart((Destination)t);

            // Send old messages
            Enumeration e = store.messages();
            while (e.hasMoreElements()) {
                Message m = (Message) e.nextElement();
                // Null entries in the store enumeration are skipped.
                if (m == null)
                    continue;
                CommandData c = Command.create(Command.MSGADDED, (Destination)t, m);
                writeCommand(c);
            }

            // Registered after the replay, so stored messages are sent once by the loop and new
            // ones by the listener.
            store.addListener(this);
            // Recorded so onClose can remove the listener.
            topicsStartList.addElement(store);
        } else {
            l.append(": access denied");
            Log.out.warning(l.toString());
            reply = Command.createReply(Command.START, -1,
                                        res.getString("Access_Denied"));

            writeCommand(reply);
        }
    }


    /**
     * Attaches this connection to a user's queue. Realms are tried in order: a RealmException
     * moves on to the next, and any other exception stops the search with "user not found". The
     * reply grants MANAGE.
     */
    protected void handleStartQueue(CommandData cd, iIMQueue q, boolean bArchive) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append("user ");
        l.append(q.getUID());
        l.append(" ");
        CommandData reply;
        // Queues are looked up by the destination's name, not its uid.
        Iterator i = NMS.getRealms().iterator();
        while (i.hasNext()) {
            Realm r = (Realm)i.next();
            try {
                NMSUser u = r.getUser(this.user, ((Destination)q).getName());
                // Kept for onClose, which detaches it with deleteConnection(false).
                this.queuesStartList.addElement(u);
                // register me as the connection
                u.setConnection(this);
                Log.out.info(l.toString());
                reply = Command.createReply(Command.START, 0,
                                            res.getString("respond_ok"), new Integer(DestinationAccessControlList.MANAGE));

                writeCommand(reply);
                return;
            } catch (RealmException re) {
                Log.out.printStackTrace(re);
            } catch (Exception e) {
                Log.out.printStackTrace(e);
                break;
            }
        }
        l.append(": user not found");
        Log.out.error(l.toString());
        reply = Command.createReply(Command.START, -1, "user not found");
        writeCommand(reply);
    }

    /**
     * Joins a room and records it for onClose. The START reply carries the access level that
     * rs.addUser also receives.
     */
    protected void handleStartRoom(CommandData cd, Room r, String note, boolean bArchive) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append("room ");
        l.append(((Destination)r).getName());
        l.append(" ");
        CommandData reply;
        RoomStorage rs = RoomStorage.get(r);
        // A missing room also drops the user's subscription so the roster stops listing it;
        // failures there are only printed.
        if (rs == null) {
            l.append(": does not exist");
            Log.out.error(l.toString());
            reply = Command.createReply(Command.START, -1,
                                        res.getString("does_not_exist"));
            writeCommand(reply);
            // Remove the occupant's subscription
            try {
                RosterManager.removeSubscription(r, this.user);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Temporary rooms grant WRITE without an ACL lookup, and permanent rooms use
        // DestinationAcl.
        int access = DestinationAccessControlList.WRITE;
        if (! rs.isTempRoom())
            access = DestinationAcl.getAccess(r, this.user);

        // For temporary rooms the client's archive choice is stored when it joins.
        if (rs.isTempRoom() && this.user != null )
            rs.setArchive(this.user, bArchive);

        // Below READ the join is refused and nothing is recorded.
        if (access >= DestinationAccessControlList.READ) {
            reply = Command.createReply(Command.START, 0,
                                        res.getString("respond_ok"), new Integer(access));
            Log.out.debug("Check reply code before sending back "+Command.getReplyCode(reply));
            Log.out.debug(uid + ": joined " + r.getUID() + " with access=" + access);

            // The reply goes out before addUser, so the client has its START answer before any
            // room notice the join produces.
            writeCommand(reply);
            rs.addUser(this, this.serverConnection, note, access);
            // The fully qualified name is stored because onClose resolves rooms by name.
            this.roomsStartList.add(((Destination)r).getFQName());
            archiveStart((Destination)r);
            Log.out.info(l.toString());
        } else {
            l.append(": acl check failed");
            Log.out.warning(l.toString());
            reply = Command.createReply(Command.START, -1,
                                        res.getString("Access_Denied"));
            writeCommand(reply);
        }
    }

    /**
     * Leaving a topic needs READ, the same level as joining. The listener is removed after the
     * reply.
     */
    protected void handleStopTopic(CommandData cd, Topic t, boolean bArchive) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append("topic ");
        l.append(((Destination) t).getName());
        l.append(" ");
        CommandData reply;
        // Denied requests keep the listener in place.
        if (DestinationAcl.check(t, this.user, DestinationAccessControlList.READ)) {
            Storage store = Storage.get(((Destination)t).getFQName());
            if (store == null) {
                l.append("does not exist");
                Log.out.error(l.toString());
                reply = Command.createReply(Command.STOP, -1,
                                            res.getString("does_not_exist"));
                writeCommand(reply);
                return;
            }
            Log.out.info(l.toString());
            reply = Command.createReply(Command.STOP, 0,
                                        res.getString("respond_ok"));
            writeCommand(reply);
            // Removal is by object identity in both the storage and topicsStartList.
            store.removeListener(this);
            this.topicsStartList.removeElement(store);

            archiveStop((Destination)t);

        } else {
            l.append("access denied");
            Log.out.warning(l.toString());
            reply = Command.createReply(Command.STOP, -1,
                                        res.getString("Access_Denied"));
            writeCommand(reply);
        }
    }

    /**
     * Detaches from a user's queue without a logoff event. Realms are searched as in
     * handleStartQueue, except that RealmException is silently skipped.
     */
    protected void handleStopQueue(CommandData cd, iIMQueue q, boolean bArchive) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append("queue ");
        l.append(((Destination)q).getName());
        l.append(" ");
        CommandData reply;
        Iterator i = NMS.getRealms().iterator();
        while (i.hasNext()) {
            Realm r = (Realm)i.next();
            try {
		Log.out.info(l.toString());
                NMSUser u = r.getUser(this.user, ((Destination)q).getName());
                // Removal from queuesStartList relies on the realm returning the same NMSUser
                // object that was stored at start.
                this.queuesStartList.removeElement(u);
                // no logoff event
                u.deleteConnection(false);

                reply = Command.createReply(Command.STOP, 0,
                                            res.getString("respond_ok"));
                writeCommand(reply);
                return;
            } catch (RealmException re) {
            } catch (Exception e) {
                // unknown error
                break;
            }
        }
        l.append("does not exist");
        Log.out.error(l.toString());
        reply = Command.createReply(Command.STOP, -1,
                                    res.getString("does_not_exist"));
        writeCommand(reply);
    }

    /**
     * Leaves a room without an ACL check. The archive flag is updated and the leave is archived
     * before the user is removed.
     */
    protected void handleStopRoom(CommandData cd, Room r, boolean bArchive) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append("room ");
        l.append(((Destination)r).getName());
        l.append(" ");
        CommandData reply;
        RoomStorage rs = RoomStorage.get(r);
        if (rs == null) {
            l.append("does not exist");
            Log.out.error(l.toString());
            reply = Command.createReply(Command.STOP, -1, "not found");
            writeCommand(reply);
            return;
        }
        Log.out.info(l.toString());
        reply = Command.createReply(Command.STOP, 0,
                                    res.getString("respond_ok"));
        writeCommand(reply);
        // The archive flag from STOP is stored for every room kind, not only temporary ones.
        rs.setArchive(this.user, bArchive);

        archiveStop((Destination)r);

        // The last argument tells the room whether this is a server connection, as at join.
        rs.removeUser(this, this.serverConnection);
        this.roomsStartList.remove(((Destination)r).getFQName());

        // A temporary room left empty by this departure gets an archive close event.
        if ( rs.size() == 0 &&
             rs.isTempRoom() ) {
            archiveClose((Destination)r);
        }
    }

    /**
     * Dispatches START by destination kind. Optional arguments are [1] the join note (used by
     * rooms) and [2] an archive flag, read only when auto archiving is off. Example: autoArchive
     * false and args [room, "hi", TRUE] give bArchive true.
     */
    protected void handleStart(CommandData cd) {
        CommandData reply;
        Destination d = (Destination) cd.args[0];
        String userDomain = null;
        // The domain counted as local for relaying decisions below.
        if(serverConnection)
            userDomain = NMS.getName();
        else
            userDomain = ((iIMPrincipal)user).getServer();

        if (isLocal(d)) {
            String note = null;
            if (cd.args.length > 1)
                note = (String)cd.args[1];

            // With auto archiving on, the client's flag is never read.
            boolean bArchive = archive.autoArchive();

            if (cd.args.length > 2 && !bArchive) {
                bArchive = ((Boolean)cd.args[2]).booleanValue();
            }

            // Unknown destination kinds are only logged and get no reply.
            if (d instanceof Topic) {
                handleStartTopic(cd, (Topic)d, bArchive);
            } else if (d instanceof iIMQueue) {
                handleStartQueue(cd, (iIMQueue)d, bArchive);
            } else if (d instanceof Room) {
                handleStartRoom(cd, (Room)d, note, bArchive);
            } else {
                Log.out.error(createLogString(res.getString("Invalid_request2")));
            }
        } else {
            StringBuffer l = createLogBuffer(Command.toString(cd));
            // Remote destinations are relayed only for users of the default domain, and the
            // forward reply goes straight back. Users of other domains are refused with
            // Access_Denied.
            if (userDomain.equalsIgnoreCase(NMS.getName()) ) {
                Log.out.error("handleStart (relaying) from "+((iIMPrincipal)user).getUID()+
                                    " to destination "+d.getUID());
                reply = forwardToServer(d.getLocation(), cd);
                writeCommand(reply);
                // A failed remote join drops the subscription, as for a missing local room.
                if (Command.getReplyCode(reply) == -1) {
                    // Remove occupant subscription
                    try {
                        RosterManager.removeSubscription(d, this.user);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                l.append("Comand.START");
                l.append(d.getUID());
                l.append(":");
                l.append(((iIMPrincipal)user).getUID());
                l.append(" different domains");
                Log.out.error(l.toString());
                reply = Command.createReply(Command.START, -1,
                                            res.getString("Access_Denied"));
                writeCommand(reply);
            }
        }
    }

    /**
     * Same split as handleStart, with the archive flag in args[1]. Unlike START, a remote STOP is
     * forwarded for every user without a domain check.
     */
    protected void handleStop(CommandData cd) {
        Destination d = (Destination) cd.args[0];
        CommandData reply;
        if (isLocal(d)) {
            // Auto archiving overrides the client's flag, as in handleStart.
            boolean bArchive = archive.autoArchive();

            if (cd.args.length > 1 && !bArchive) {
                bArchive = ((Boolean)cd.args[1]).booleanValue();
            }

            if (d instanceof Topic) {
                handleStopTopic(cd, (Topic)d, bArchive);
            } else if (d instanceof iIMQueue) {
                handleStopQueue(cd, (iIMQueue)d, bArchive);
            } else if (d instanceof Room) {
                handleStopRoom(cd, (Room)d, bArchive);
            } else {
                Log.out.error(createLogString(res.getString("Invalid_request2")));
            }
        } else {
            // The forward reply, success or failure, goes back to the peer.
            StringBuffer l = createLogBuffer(Command.toString(cd));
            l.append("forwarded to ");
            l.append(d.getLocation());
            Log.out.info(l.toString());
            reply = forwardToServer(d.getLocation(), cd);
            writeCommand(reply);
        }
    }

    /**
     * Posts to one topic. It acknowledges ADDMSG once write access passes, then reports the
     * storage result as a MSGSTATUS to the sender's queue.
     */
    private void handleAddTopicMsg(iIMQueue from, Message m, Destination[] d,
                                   CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append("topic ");

        CommandData reply;
        // Topic messages must name exactly one topic; any other count is refused.
        if (d.length == 1) {
            Topic t = (Topic) d[0];
            l.append(" ");
            l.append(((Destination)t).getName());
            l.append(" ");
            if (this.isLocal((Destination) t)) {
                if (DestinationAcl.check(t, this.user, DestinationAccessControlList.WRITE)) {
                    // The ADDMSG OK only means access passed. A missing store or a failed write
                    // follows as a -1 MSGSTATUS.
                    reply = Command.createReply(Command.ADDMSG, 0,
                                                res.getString("respond_ok"));
                    writeCommand(reply);
                    Storage store = Storage.get(((Destination)t).getFQName());
                    if (store == null) {
                        CommandData c = Command.create(Command.MSGSTATUS, from,
                                                       new Integer( -1),
                                                       res.getString("does_not_exist"),
                                                       m.getMsgid(), (Destination)t);
                        writeCommand(c);
                        l.append(res.getString("storage_does_not"));
                        Log.out.error(l.toString());
                    } else {
                        // Only a stored message is archived.
                        if ((store.addMessage(m)) == true) {
                            Log.out.info(l.toString());
                            CommandData c = Command.create(Command.MSGSTATUS, from,
                                                           new Integer(MessageStatusEvent.MSGSENT), res.getString("OK"),
                                                           m.getMsgid(), (Destination)t);

                            writeCommand(c);

                            // Archived as a conference or news message under the topic's name.
                            archiveConferenceMessage((Destination)t, m);
                        } else {
                            l.append(" File Error");
                            Log.out.error(l.toString());
                            CommandData c = Command.create(Command.MSGSTATUS, from,
                                                           new Integer( -1), res.getString("File_Error"),
                                                           m.getMsgid(), (Destination)t);
                            writeCommand(c);
                        }
                    }
                } else {
                    reply = Command.createReply(Command.ADDMSG, -1,
                                                res.getString("Access_Denied"));
                    writeCommand(reply);
                    l.append(res.getString("Access_Denied"));
                    Log.out.warning(l.toString());
                }
            } else {
                l.append("forwarded to ");
                l.append(((Destination)t).getLocation());
                Log.out.info(l.toString());
                reply = forwardToServer(((Destination)t).getLocation(), cd);
                // For a forwarded topic message only failures are written back; the remote success
                // reply is not relayed.
                if (Command.getReplyCode(reply) == -1) {
                   writeCommand(reply);
                }
            }
        } else {
            l.append("only one topic allowed");
            Log.out.error(l.toString());
            reply = Command.createReply(Command.ADDMSG, -1, "only one topic");
            writeCommand(reply);
        }
    }

    /**
     * Sends an alert, poll, reply or invite to one or more user queues. Sender rights are checked
     * first, then the ADDMSG OK is written, and per-recipient results follow as MSGSTATUS. Local
     * recipients go through sendMessage, and remote domains are each forwarded once.
     */
    private void handleAddQueueMsg(iIMQueue from, Message m, Destination[] d,
                                   CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        CommandData reply;

        Room inviteTo = null;
        boolean applyPolicy = true;

        l.append(" alert ");

        // Replies skip the watch, poll and alert checks in sendMessage.
        boolean isReply = false;

        // Both poll answers and ordinary replies count as replies.
        if ( (m.getContentType()).equals("net/pollreply") ||
             (m.getContentType()).equals("net/reply") ) {
            isReply = true;
        }

        // Invites need both the invite and the chat right.
        if ( (m.getContentType()).equals("net/invite") ) {
            if ( !IMPolicy.canInvite(this.user) ||
                 !IMPolicy.canChat(this.user) ) {
                l.append("Access Denied");
                Log.out.warning(l.toString());
                reply = Command.createReply(Command.ADDMSG, -1,
                            res.getString("Access_Denied"));
                writeCommand(reply);
                return;
            }

            Object[] a = (Object[])m.getBody();

            // The second body element may name the room. For a missing or temporary room the
            // recipient READ ACL check is skipped, since such rooms have no ACL.
            if (a.length > 1) {
                if (a[1] instanceof Room) {
                    inviteTo = (Room)a[1];

                    RoomStorage rs = RoomStorage.get(inviteTo);

                    // applyPolicy stays true for permanent rooms, enabling the READ check in
                    // sendMessage.
                    if (rs == null || rs.isTempRoom()) {

                        applyPolicy = false;
                    }
                }
            }
        } else if ( (m.getContentType()).equals("net/poll") ) {
            if ( !IMPolicy.canPoll(this.user) ) {
                l.append("Access Denied");
                Log.out.warning(l.toString());
                reply = Command.createReply(Command.ADDMSG, -1,
                            res.getString("Access_Denied"));
                writeCommand(reply);
                return;
            }
        } else if ( !(m.getContentType()).equals("net/pollreply")
                    && !IMPolicy.canSendAlerts(this.user) ) {
            // if message is not a poll reply, then
            // check if the user is allowed to send alerts
            // if not, leave
            l.append("Cannot send alerts");
            Log.out.warning(l.toString());
            reply = Command.createReply(Command.ADDMSG, -1, "Cannot send alerts");
            writeCommand(reply);
            return;
        }

        // Every type except net/pollreply has passed a sender-rights check by here, net/reply
        // included through the alert check.
        reply = Command.createReply(Command.ADDMSG, 0,
                                    res.getString("respond_ok"));
        writeCommand(reply);

        // Remote domains already relayed. A message to several users of one remote domain is
        // forwarded once, and only from a client of the default domain.
        HashSet forward = new HashSet();

        for (int i = 0; i < d.length; i++) {
            iIMQueue q = (iIMQueue) d[i];
            l.append(" ");
            l.append(q.getUID());

            // Local means the recipient shares the sender's domain.
            if (this.isLocal(q)) {
                Realm r = NMS.getRealm();
                sendMessage(from, q, r, isReply, applyPolicy, inviteTo, l, m);
            } else if ( !this.serverConnection &&
                        ((iIMPrincipal)this.user).getServer().equalsIgnoreCase(NMS.getName()) &&
                        !forward.contains(((Destination)q).getLocation()) ) {
                // not local and received from client connection
                forward.add(((Destination)q).getLocation());
                reply = forwardToServer(((Destination)q).getLocation(), cd);
            }
        }

        // Invites are archived against the room and everything else with the per-recipient access
        // list. This runs once, after all recipients.
        if (inviteTo != null) {
            archiveInviteMessage(inviteTo, m);
        } else {
            archiveMessage(m);
        }

        Log.out.info(l.toString());
    }


    /**
     * Delivers to one local recipient and writes exactly one MSGSTATUS about it to the sender. A
     * reply additionally produces a MSGREPLIED notice to the recipient.
     */
    private void sendMessage(iIMQueue from,
                             iIMQueue q,
                             Realm r,
                             boolean isReply,
                             boolean applyPolicy,
                             Room inviteTo,
                             StringBuffer l,
                             Message m) {


        NMSUser u = null;
        CommandData c;
        try {
            // Server connections look the user up by uid alone. Clients look up as the caller, so
            // the realm sees who is asking.
            if (this.serverConnection) {
                 u = r.getUser(q.getUID(), false);
            } else {
                 u = r.getUser(this.user, q.getUID());
            }
        } catch (Exception e) {
            c = Command.create(Command.MSGSTATUS, from,
                                new Integer(MessageStatusEvent.MSGNOUSER),
                                res.getString("does_not_exist"),
                                m.getMsgid(), q);
            writeCommand(c);
            return;
        }

	// The invite room's storage, used to pick which right the recipient needs.
	RoomStorage rs = null;
	if (inviteTo != null) {
		rs = RoomStorage.get(inviteTo);
	}

        // Checks run in order, and the first that fails sets the sender's status: watch
        // permission, invite reception (chat right for temporary rooms, conference access for
        // permanent ones), poll reception, then alert reception for net/html types. Replies skip
        // all but the invite check.
        if ( !isReply &&
            !IMPolicy.canWatch(this.user, u.getiIMUser(), NMS.getRealm()) ) {
            l.append("Recipient has denied access");
            Log.out.warning(l.toString());
            c = Command.create(Command.MSGSTATUS, from,
                                new Integer(MessageStatusEvent.MSGACCESSDENIED),
                                "Recipient has denied access",
                                m.getMsgid(), q);
        }
        else if (inviteTo != null && rs != null && ((rs.isTempRoom() && !IMPolicy.canChat(u.getiIMUser())) || (!rs.isTempRoom() && !IMPolicy.canAccessConferenceRooms(u.getiIMUser()))) )  {
            l.append("Recipient cannot receive invites");
            Log.out.warning(l.toString());
            c = Command.create(Command.MSGSTATUS, from,
                                new Integer(MessageStatusEvent.MSGACCESSDENIED),
                                "Recipient cannot receive invites",
                                m.getMsgid(), q);
        }
        else if ( !isReply
                    && (m.getContentType()).equals("net/poll")
                    && !IMPolicy.canReceivePoll(u.getiIMUser()) ) {
            l.append("Recipient cannot receive polls");
            Log.out.warning(l.toString());
            c = Command.create(Command.MSGSTATUS, from,
                                new Integer(MessageStatusEvent.MSGACCESSDENIED),
                                "Recipient cannot receive polls",
                                m.getMsgid(), q);
        }
	 else if ( !isReply &&
                    (m.getContentType()).startsWith("net/html") &&
                    !IMPolicy.canReceiveAlerts(u.getiIMUser()) ) {
                l.append("Recipient cannot receive Alerts");
                Log.out.warning(l.toString());
                c = Command.create(Command.MSGSTATUS, from,
                                    new Integer(MessageStatusEvent.MSGACCESSDENIED),
                                    "Recipient cannot receive Alerts",
                                    m.getMsgid(), q);
        } else if (u.isLoggedOn()) {
            // for a reply, also send a status notice for the correlated message
            if (isReply) {
                // The original sender (queue q) learns that the message with the correlated id was
                // answered, with the reply's text, before the reply itself is delivered.
                c = Command.create(Command.MSGSTATUS, q,
                                   new Integer(MessageStatusEvent.MSGREPLIED),
                                   Message.toString(m),
                                   ((QueueMsg)m).getCorrelationMsgId(),
                                   from);
                u.send(c);
            }

            // Away users still receive the message, and the sender is told, with the away reason.
            if (u.getUserStatus() == UserStatus.STATUS_AWAY) {
                u.send(m);
                // original sender's notice
                c = Command.create(Command.MSGSTATUS, from,
                                   new Integer(MessageStatusEvent.MSGSENTBUTAWAY),
                                   u.getUserStatusReason(),
                                   m.getMsgid(), q);
            } else {
                // For invites to rooms with policy applied, the recipient needs READ on the room,
                // otherwise the invite is not delivered.
                if (inviteTo != null && applyPolicy && !DestinationAcl.check(inviteTo, u.getiIMUser(), DestinationAccessControlList.READ)){
				c = Command.create(Command.MSGSTATUS, from,
						   new Integer(MessageStatusEvent.MSGACCESSDENIED),
						   res.getString("Access_Denied"),	
					   m.getMsgid(), q);
		} else {
				Log.out.debug("Sending Alert/Invite ");
				u.send(m);
				c = Command.create(Command.MSGSTATUS, from,
						   new Integer(MessageStatusEvent.MSGSENT),
						   res.getString("OK"),
						   m.getMsgid(), q);
                 }
             }
        } else {
            Log.out.debug("Message sent to offline user " +
                          ((iIMPrincipal)u.getiIMUser()).getUID());
            // Offline recipients with forwarding get a forwarded copy, except for invites. Either
            // way the status text says the user is not logged on.
            if (u.hasForwarding()  &&
                !(m.getContentType()).equals("net/invite")) {
                u.forward(m, this.user);
                c = Command.create(Command.MSGSTATUS,
                                   from,
                                   new Integer(MessageStatusEvent.MSGOFFLINEBUTFORWARDED),
                                   res.getString("User_not_logged_on"),
                                   m.getMsgid(), q);
            } else {
                c = Command.create(Command.MSGSTATUS,
                                   from,
                                   new Integer(MessageStatusEvent.MSGNOTONLINE),
                                   res.getString("User_not_logged_on"),
                                   m.getMsgid(), q);
            }
        }

        // The one status for this recipient goes to the sender here.
        writeCommand(c);
    }

    /**
     * Acknowledges ADDMSG up front, then reports each room separately. Write access comes from the
     * participant record held by the room store, not from the ACL.
     */
    private void handleAddRoomMsg(iIMQueue from, Message m, Destination[] d,
                                  CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append("Room ");
        CommandData c, reply;
        // The OK is sent before any room is examined, so failures only show in the MSGSTATUS
        // notices.
        reply = Command.createReply(Command.ADDMSG, 0,
                                    res.getString("respond_ok"));
        writeCommand(reply);

        HashSet forward = new HashSet();

        for (int i = 0; i < d.length; i++) {
            Room r = (Room) d[i];
            l.append(" ");
            l.append(((Destination)r).getName());
            if (this.isLocal((Destination) r)) {
                RoomStorage store = RoomStorage.get(r);
                if (store == null) {
                    c = Command.create(Command.MSGSTATUS, from, new Integer( -1),
                                       res.getString("does_not_exist"),
                                       m.getMsgid(), r);
                    writeCommand(c);
                    l.append("room " + ((Destination)r).getName() + " not found");
                    Log.out.error(l.toString());
                } else if (store.getParticipantAccess(from.getUID()) < DestinationAccessControlList.WRITE) {
                    c = Command.create(Command.MSGSTATUS, from, new Integer(MessageStatusEvent.MSGACCESSDENIED),
                                       res.getString("Access_Denied"),
                                       m.getMsgid(), r);
                    writeCommand(c);
                    l.append(" insufficient access (" + store.getParticipantAccess(from.getUID()) +
                       ") to room " + ((Destination)r).getName());
                    Log.out.warning(l.toString());
                } else {
                    Log.out.info(l.toString());
                    c = Command.create(Command.MSGSTATUS, from,
                                       new Integer(MessageStatusEvent.MSGSENT), "OK",
                                       m.getMsgid(), r);
                    writeCommand(c);
                    // The sender's status is written before the message is stored and broadcast to
                    // the room.
                    store.addMessage((RoomMsg)m, this);

                    // Typing notices reach the room but not the archive.
                    if (! (m.getContentType().startsWith("net/typing"))) {
                        archiveConferenceMessage((Destination)r, m);
                    }
                }
            }
            else if (! forward.contains(((Destination)r).getLocation())) {
                // forward to another server
                forward.add(((Destination)r).getLocation());
                l.append(" forwarded to ");
                l.append(((Destination)r).getLocation());
                Log.out.info(l.toString());

                // Each remote domain is forwarded once. A -1 reply becomes an access-denied status
                // carrying the remote message text.
                reply = forwardToServer(((Destination)r).getLocation(), cd);
                if (Command.getReplyCode(reply) == -1) {
                    c = Command.create(Command.MSGSTATUS, from,
                                       new Integer(MessageStatusEvent.MSGACCESSDENIED),
                                       Command.getReplyString(reply),
                                       m.getMsgid(), r);

                    writeCommand(c);
                }
            }
        }
    }

    /**
     * Normalizes the sender, applies the file-transfer rule and content conversion, then routes by
     * message type. Each rejection replies -1 to ADDMSG and stops.
     */
    protected void handleAddMsg(CommandData cd) {
        Message m = (Message)cd.args[0];

        // A message with no sender gets the caller's queue.
        if (m.getFrom() == null) {
            // Set from to current user
            m.setFrom(new iIMQueue(this.user));
        }

        iIMQueue from;
        // Only admins may send on behalf of another sender. For everyone else the from field is
        // overwritten with their own queue.
        if (IMPolicy.isAdmin(this.user)) {
            from = (iIMQueue) m.getFrom();
        } else {
            from = new iIMQueue(this.user);
            m.setFrom(from);
        }

        // Reject messages with attachments when file transfer is disabled
        CommandData reply;
        // Attachments are examined only when file transfer is disabled.
        Map attachments = m.getAttachments();

        if (!allow_file_transfer) {
            if ((attachments != null && !attachments.isEmpty())) {
                // reject the message, send the reply
                reply = Command.createReply(Command.ADDMSG, -1,
                    "File transfer is disabled for this user");

                writeCommand(reply);
                Log.out.error("File transfer is disabled for: "+((iIMPrincipal)user).getUID());
                return;
            }
        }

        try {
            // Conversion runs before routing, so every destination receives the converted parts.
            convert(m);
        } catch (Exception e) {
            reply = Command.createReply(Command.ADDMSG, -1, "error during conversion: "+e.toString());
            writeCommand(reply);
            e.printStackTrace();
            Log.out.error("error during conversion: "+e.toString());
            return;
        }

        // A null destination array is refused; an empty array reaches the type handlers.
        Destination d[] = m.getTo();

        if (d == null) {
            StringBuffer l = createLogBuffer(Command.toString(cd));
            l.append("no destinations");
            Log.out.error(l.toString());
            reply = Command.createReply(Command.ADDMSG, -1,
                                        res.getString("No_destinations"));
            writeCommand(reply);
            return;
        }

        // Unknown message types are answered with unknown_message_type.
        if (m instanceof TopicMsg) {
            handleAddTopicMsg(from, m, d, cd);
        } else if (m instanceof QueueMsg) {
            handleAddQueueMsg(from, m, d, cd);
        } else if (m instanceof RoomMsg) {
            handleAddRoomMsg(from, m, d, cd);
        } else {
            StringBuffer l = createLogBuffer(Command.toString(cd));
            reply = Command.createReply(Command.ADDMSG, -1,
                                        res.getString("unknown_message_type"));
            writeCommand(reply);
            l.append("unknown message type");
            Log.out.error(l.toString());
        }
        return;
    }

    /**
     * Only topic messages can be deleted, and only with MANAGE on a local topic. Alerts, rooms and
     * other kinds each get their own invalid-request reply. Remote topics are forwarded without a
     * domain check.
     */
    protected void handleDelMsg(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        Settings s = Settings.getSettings();

        CommandData reply;

        // The destination kind decides the branch before any access check.
        Destination d = (Destination)cd.args[0];
        if (d instanceof Topic) {
            l.append(" topic ");
            l.append(d.getName());
            if (this.isLocal(d)) {
                if (DestinationAcl.check((Topic)d, this.user, DestinationAccessControlList.MANAGE)) {
                    String msgid = (String)cd.args[1];
                    Storage store = Storage.get(d.getFQName());
                    if (store != null) {
                        boolean ret = store.deleteMessage(msgid);
                        if (ret == true) {
                            reply = Command.createReply(Command.DELMSG, 0,
                                                        res.getString("respond_ok"));
                            writeCommand(reply);
                        } else {
                            reply = Command.createReply(Command.DELMSG, -1,
                                                        "Message Does Not Exist");
                            writeCommand(reply);
                        }
                    } else {
                        reply = Command.createReply(Command.DELMSG, -1,
                                                    res.getString("does_not_exist"));
                        writeCommand(reply);
                    }
                } else {
                    l.append("access denied to " + d.getUID());
                    Log.out.warning(l.toString());
                    reply = Command.createReply(Command.DELMSG, -1,
                                                res.getString("Access_Denied"));
                    writeCommand(reply);
                }
            } else {
                reply = forwardToServer(d.getLocation(), cd);
                writeCommand(reply);
            }
        } else if (d instanceof iIMQueue) {
            l.append(" alert/Invalid request");
            Log.out.error(l.toString());
            reply = Command.createReply(Command.DELMSG, -1,
                                        res.getString("Invalid_request"));
            writeCommand(reply);
        } else if (d instanceof Room) {
            l.append(" room/Invalid request");
            Log.out.error(l.toString());
            reply = Command.createReply(Command.DELMSG, -1,
                                        res.getString("Invalid_request1"));
            writeCommand(reply);
        } else {
            l.append(" unknowntype/Invalid request");
            Log.out.error(l.toString());
            reply = Command.createReply(Command.DELMSG, -1,
                                        res.getString("Invalid_request2"));
            writeCommand(reply);
        }
    }

    /**
     * Creates a local topic for users with the news-management policy, and records an archive
     * setup on success. Remote topics are forwarded and the remote reply is returned.
     */
    protected void handleAddTopic(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        Topic addTopic = (Topic)cd.args[0];
        l.append(((Destination)addTopic).getName());
        l.append(" ");
        CommandData reply;
        if (this.isLocal(addTopic)) {
            if (IMPolicy.canManageNews(this.user)) {
                Settings s = Settings.getSettings();
                // A false result from Settings.addTopic is reported as Error_creating_new.
                boolean b = s.addTopic(addTopic, this.user);
                if (b) {
                    Log.out.info(l.toString());
                    reply = Command.createReply(Command.ADDTOPIC, 0,
                                                res.getString("respond_ok"));
                    writeCommand(reply);

                    // Setup is archived only after a successful creation and reply.
                    archiveSetup((Destination)addTopic);
                } else {
                    Log.out.error(l.toString());
                    reply = Command.createReply(Command.ADDTOPIC, -1,
                                                res.getString("Error_creating_new"));
                    writeCommand(reply);
                }
            } else {
                reply = Command.createReply(Command.ADDTOPIC, -1,
                                            res.getString("Access_Denied"));
                writeCommand(reply);
                l.append("Add/remove topic access denied");
                Log.out.warning(l.toString());
            }
        } else {
            l.append(" forwarded to ");
            l.append(((Destination)addTopic).getLocation());
            Log.out.info(l.toString());
            reply = forwardToServer(((Destination)addTopic).getLocation(), cd);
	    writeCommand(reply);
        }
    }

    /**
     * Removing a local topic needs both MANAGE on it and the news-management policy. The archive
     * close is recorded after the reply.
     */
    protected void handleDelTopic(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append("topic ");
        Topic delTopic = (Topic)cd.args[0];
        l.append(((Destination)delTopic).getName());
        l.append(" ");
        CommandData reply;
        if (this.isLocal(delTopic)) {
            // Either check failing gives the same Access_Denied reply.
            if (DestinationAcl.check(delTopic, this.user, DestinationAccessControlList.MANAGE) &&
                IMPolicy.canManageNews(this.user)) {
                Settings s = Settings.getSettings();
                s.removeTopic(delTopic, this.user);
                reply = Command.createReply(Command.REMOVETOPIC, 0,
                                            res.getString("respond_ok"));
                writeCommand(reply);
                Log.out.info(l.toString());
                archiveClose((Destination)delTopic);
            } else {
                reply = Command.createReply(Command.REMOVETOPIC, -1,
                                            res.getString("Access_Denied"));
                writeCommand(reply);
                l.append("Access_Denied");
                Log.out.info(l.toString());
            }
        } else {
       	  l.append("forwarded to ");
    	  l.append(((Destination)delTopic).getLocation());
    	  Log.out.info(l.toString());
    	  reply = forwardToServer(((Destination)delTopic).getLocation(), cd);
    	  writeCommand(reply);
        }
    }

    /**
     * Creates a room. Temporary rooms can be created by any user; permanent ones need the
     * conference-room policy. Only temporary rooms get an archive setup event.
     */
    protected void handleAddRoom(CommandData cd) {
        CommandData reply = null;
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append(" room ");
        Room newRoom = (Room)cd.args[0];
        l.append(((Destination)newRoom).getName());
        Log.out.debug("handleAddRoom: called ");
        Boolean temp = (Boolean)cd.args[1];
        // args[1] says whether the room is temporary; it is unboxed in the test below.
        if (this.isLocal(newRoom)) {
            // Temporary rooms skip the policy check entirely.
            if (temp) {
                Settings s = Settings.getSettings();
                boolean b = s.addRoom(newRoom, this.user, temp);
                if (b) {
                    Log.out.info(l.toString());
                    reply = Command.createReply(Command.ADDROOM, 0,
                                res.getString("respond_ok"));
                    archiveSetup((Destination)newRoom);
                } else {
                    Log.out.error(l.toString());
                    reply = Command.createReply(Command.ADDROOM, -1,
                                res.getString("Error_creating_room"));
                }
            } else {
                if (IMPolicy.canManageConferenceRooms(this.user)) {
                    Log.out.debug("adding room " + ((Destination)newRoom).getFQName());
                    Settings s = Settings.getSettings();
                    boolean b = s.addRoom(newRoom, this.user, temp);
                    if (b) {
                        Log.out.info(l.toString());
                        reply = Command.createReply(Command.ADDROOM, 0,
                                res.getString("respond_ok"));
                    } else {
                        Log.out.error(l.toString());
                        reply = Command.createReply(Command.ADDROOM, -1,
                                res.getString("Error_creating_room"));
                    }
                } else {
                    l.append(" access denied");
                    Log.out.warning(l.toString());
                    reply = Command.createReply(Command.ADDROOM, -1,
                                res.getString("Access_Denied"));
                }
            }
        } else {
            l.append("forwarded to ");
            l.append(((Destination)newRoom).getLocation());
            Log.out.info(l.toString());
            reply = forwardToServer(((Destination)newRoom).getLocation(), cd);
        }
    	  // One write covers every branch, and each branch sets reply.
    	  writeCommand(reply);
    }

    /**
     * Removes a room. Local removal needs the room to exist in RoomStorage, and remote rooms are
     * forwarded.
     */
    protected void handleRemoveRoom(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append(" room ");
        Room delRoom = (Room)cd.args[0];
        l.append(delRoom.getUID());
        if (this.isLocal(delRoom)) {
            CommandData reply;
            RoomStorage rs = RoomStorage.get(delRoom);
            if (rs == null) {
                l.append(" does not exist");
                Log.out.error(l.toString());
                reply = Command.createReply(Command.REMOVEROOM, -1,
                                    res.getString("does_not_exist"));
                writeCommand(reply);
                return;
            }
            // Any user may remove a temporary room; a permanent one needs MANAGE and the
            // conference policy. Temporary rooms are dropped from RoomStorage, permanent ones
            // through Settings.
            if (rs.isTempRoom() ||
                (DestinationAcl.check(delRoom, this.user, DestinationAccessControlList.MANAGE) &&
                        IMPolicy.canManageConferenceRooms(this.user))) {
                Settings s = Settings.getSettings();
                if (rs.isTempRoom())
                    RoomStorage.remove(delRoom);
                else
                    s.removeRoom(delRoom, this.user);
                Log.out.info(l.toString());
                reply = Command.createReply(Command.REMOVEROOM, 0,
                            res.getString("OK"), delRoom);
                writeCommand(reply);

                archiveClose((Destination)delRoom);
            } else {
                reply = Command.createReply(Command.REMOVEROOM, -1,
                                            res.getString("Access_Denied"));
                writeCommand(reply);
                l.append("no remove room priviledge");
                Log.out.warning(l.toString());
	        }
        } else {
          //not local so forward the request to the appropriate server
          CommandData reply = forwardToServer(((Destination)delRoom).getLocation(), cd);
          writeCommand(reply);
          l.append(new StringBuffer().append("forwarded to ").append(((Destination)delRoom).getLocation()).toString());
          Log.out.info(l.toString());
        }
    }

    /**
     * Looks the group up as the caller and returns only its members that are users, dropping other
     * principals. A missing group or a null member array throws RealmException, which
     * handleGetUsers turns into an error reply.
     */
    private iIMUser[] getUsersInGroup(String groupName) throws RealmException {
        Realm r = NMS.getRealm();
        NMSGroup g = r.getGroup(this.user, groupName);
        if (g == null) {
            throw new RealmException("group not found: " + groupName);
        }
        iIMPrincipal[] p = g.getMembers();
        if (p == null) {
            throw new RealmException("group empty: " + groupName);
        }

        // keep only the user members of the group
        Vector visibleUsers = new Vector();
        // An empty group yields an empty array, not an error.
        for (int z=0; z<p.length;z++) {
          if (p[z] instanceof iIMUser)
            visibleUsers.addElement(p[z]);
        }

        iIMUser[] sa = new iIMUser[visibleUsers.size()];

        visibleUsers.copyInto(sa);
        return sa;
    }

    /**
     * User search. args[0] names the server, args[1] is the search text and optional args[2]
     * chooses search by id.
     */
    protected void handleUserSearch(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        Log.out.info(l.toString());
        String server = (String)cd.args[0];
        String search = (String)cd.args[1];
        String userDomain = ((iIMPrincipal)user).getServer();
        boolean byid;
        // byid defaults to true when the third argument is absent.
        if(cd.args.length > 2) {
            Boolean t = (Boolean)cd.args[2];
            byid = t.booleanValue();
        }
        else
            byid = true;

        CommandData reply;
        // An empty, null or "*" server means search here and, for default-domain users, merge
        // results from each outbound server.
        if ((server == null) || (server.length()==0) || (server.equals("*"))) {
            String error = "OK";
            int errorVal = 0;
            UserSearchReply searchreply;
            try {
                Realm r = NMS.getRealm();
                searchreply = r.search(this.user, search, byid, null);
            }
            catch(Exception e) {
                Log.out.printStackTrace(e);
                reply = Command.createReply(Command.USERSEARCH, -1,
                                                e.toString(), null);
                writeCommand(reply);
                return;
            }
            // Only default-domain users get results from outbound servers merged in.
            if(userDomain.equalsIgnoreCase(NMS.getName())) {
                // reply already gets info from default domain, so send request
                // to outbound servers other than the default domain
                String[] sa = this.nms.getOutboundServers();
                for(int i=0; i<sa.length;i++) {
                    CommandData nc = Command.create( 226, sa[i], search, new Boolean(byid));
                    CommandData rep = this.forwardToServer(sa[i], nc);
                    UserSearchReply usr = (UserSearchReply)Command.getReplyArg1( rep );
                    // A server that returns no result adds nothing; found sets are merged into the
                    // local reply.
                    if(usr != null) {
                        searchreply.merge(usr);

                        Log.out.warning("Added " +
                            usr.getPrincipals().length + " users from " + sa[i]);
                    }
                }
            }

            reply = Command.createReply(Command.USERSEARCH, errorVal, error, searchreply);
        }
        else {
            // A search naming this server uses that server's search base instead of the caller's.
            if (server.equalsIgnoreCase(NMS.getName()) ) {
                String error = "OK";
                int errorVal = 0;
                UserSearchReply searchreply;
                try {
                    Realm r = NMS.getRealm();
                    searchreply = r.search( r.getSearchBase(NMS.getName()), search, byid, null);
                } catch (Exception e) {
                    Log.out.printStackTrace(e);
                    error = e.toString();
                    errorVal = -1;
                    searchreply = null;
                }
                reply = Command.createReply(Command.USERSEARCH, errorVal, error, searchreply);
            } else {
                // forward to server specified in "search"
                reply = forwardToServer(server, cd);
            }
        }
        writeCommand(reply);
    }

    /**
     * Resolves users either from a list of uids or from a group. The reply always holds one array
     * slot per requested uid, with null where a user is not found.
     */
    protected void handleGetUsers(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        CommandData reply;
        iIMUser[] sa;
        String userDomain = null;
        iIMUser userRequester = null;
        // The domain and requester used to qualify uids and look users up.
        if(serverConnection) {
            userDomain = NMS.getName();
        }
        else {
            userDomain = ((iIMPrincipal)user).getServer();
            userRequester = user;
        }

        // args[0] true means args[1] is a uid list; false means it is a group uid whose user
        // members are returned.
        Boolean b = (Boolean)cd.args[0];
        if (b.booleanValue()) {
            l.append(" list");
            Log.out.info(l.toString());
            String[] uids = (String[])cd.args[1];
            sa = new iIMUser[uids.length];

            Realm r = NMS.getRealm();
            for (int i = 0; i < uids.length; i++) {
                // Each uid is qualified with the caller's domain before its domain is compared.
                String userUID = StringUtility.appendDomainToAddress(uids[i], userDomain);
                String userServer = StringUtility.getDomainFromAddress(userUID, userDomain);
                // A uid outside the caller's domain is resolved remotely only for default-domain
                // clients. Outbound servers are asked one at a time, stopping at the first
                // non-null answer; otherwise the slot stays null.
                if(!serverConnection && !userDomain.equalsIgnoreCase(userServer))  {
                    if(userDomain.equalsIgnoreCase(NMS.getName())) {
                        String[] servers = this.nms.getOutboundServers();
                        String[] remoteuids = new String[1];
                        for(int j=0;j<servers.length;j++) {
                            remoteuids[0] = uids[i];
                            // forward the request to the appropriate server
                            CommandData nc = Command.create(Command.GETUSERS, new Boolean(true), remoteuids);
                            nc.user = cd.user;
                            reply = forwardToServer(servers[j], nc);
                            if (reply == null) {
                                sa[i] = null;
                                continue;
                            }
                            if (Command.getReplyCode(reply) < 0) {
                                sa[i] = null;
                                continue;
                            }
                            iIMUser[] gotIt = (iIMUser[])Command.getReplyArg1(reply);
                            if(gotIt[0] != null) {
                                sa[i] = gotIt[0];
                                break;
                            }
                            else {
                                sa[i] = null;
                            }
                        }
                    }
                    else {
                        Log.out.error("User "+((iIMPrincipal)user).getUID()+ " belonging to a non-default domain " +
                        "contains a user"+userUID+" "+"from another domain");
                        sa[i] = null;
                    }
                } else {
                    // A failed local lookup of any kind leaves null in the slot.
                    try {
                        NMSUser nmsu = null;
                        if(serverConnection) {
                            nmsu = r.getUser(userUID);
                        } else {
                            nmsu = r.getUser(userRequester, userUID);
                        }
                        sa[i] = nmsu.getiIMUser();
                    } catch (Exception e) {
                        sa[i] = null;
                    }
                }
            }
            // The status is 0 even when some slots are null.
            reply = Command.createReply(Command.GETUSERS, 0,
                                        res.getString("respond_ok"), sa);
            writeCommand(reply);
        } else {
            // get multicast list from a group uid
	        String groupUID = StringUtility.appendDomainToAddress((String)cd.args[1], userDomain);
        	String groupServer = StringUtility.getDomainFromAddress(groupUID, userDomain);
            l.append(" ");
            l.append(groupUID);
            l.append(" (group) ");
            // A group in another domain is forwarded only for default-domain clients.
            if (!serverConnection && !userDomain.equalsIgnoreCase(groupServer)) {
                if (userDomain.equalsIgnoreCase(NMS.getName()) ) {
                  // forward the request to the appropriate server
                  reply = forwardToServer(groupServer, cd);
                  writeCommand(reply);
                  Log.out.info(l.toString());
                }
                else {
                  Log.out.warning("error");
                }
            }
            else {
                // The group is looked up by the local part of its qualified uid.
                String groupName = StringUtility.getLocalPartFromAddress(groupUID);
                String error = res.getString("OK");
                int errorVal = 0;
                try {
                    sa = getUsersInGroup(groupName);
                    Log.out.info(l.toString());
                } catch (Exception e) {
                    sa = new iIMUser[0];
                    error = e.toString();
                    errorVal = -1;
                    l.append(new StringBuffer().append(": ").append(e).toString());
                    Log.out.warning(l.toString());
                    Log.out.printStackTrace(e);
                }
                reply = Command.createReply(Command.GETUSERS, errorVal, error, sa);
                writeCommand(reply);
            }
        }
    }

    /**
     * Fills one principal per id in args[1], leaving null where a lookup fails. Ids in this
     * server's domain are searched locally, and others by forwarding a USERSEARCH to the id's own
     * domain.
     */
    protected void handleGetAnyFromID(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        Log.out.info(l.toString());
        String[] uid = (String[])cd.args[1];
        iIMPrincipal[] sa = new iIMPrincipal[uid.length];
        Realm r = NMS.getRealm();
        // Each id is qualified with this server's name, so an id without a domain counts as local.
        for (int i = 0; i < uid.length; i++) {
            String id = StringUtility.appendDomainToAddress(uid[i], NMS.getName());
            String domain = StringUtility.getDomainFromAddress(id, NMS.getName());
            sa[i] = null;
            try {
                if(domain.equalsIgnoreCase(NMS.getName())) {
                    UserSearchReply usr = r.search(this.user, uid[i], true, null);
                    if (usr != null) {
                        // Only the first principal is used when a search matches several.
                        sa[i] = usr.getPrincipals()[0];
                    }
                }
                else {
                    // forward to user's default domain
                    CommandData nc = Command.create(Command.USERSEARCH, domain, uid[i], new Boolean(true));
                    CommandData rep = this.forwardToServer(domain, nc);
                    UserSearchReply usr = (UserSearchReply)Command.getReplyArg1( rep );
                    sa[i] = usr.getPrincipals()[0];
                }
            } catch (Exception e) {
                Log.out.warning("Search Error while looking up "+uid[i]+" : "+e.toString() );
            }
        }

        // Everything done now Send it as a reply

        CommandData reply = Command.createReply(Command.GETANYFROMID, 0,
                                                res.getString("respond_ok"), sa);
        writeCommand(reply);
    }

    /**
     * Resolves group ids like handleGetUsers resolves user ids: local ones through the realm, and
     * foreign ones via outbound servers for default-domain clients only.
     */
    protected void handleGetGroupsFromID(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        String userDomain = null;
        iIMUser userRequester = null;
        if(serverConnection) {
            userDomain = NMS.getName();
            userRequester = null;
        }
        else {
            userDomain = ((iIMPrincipal)user).getServer();
            userRequester = user;
        }
        Log.out.info(l.toString());
        String[] uids = (String[])cd.args[1];
        iIMGroup[] sa = new iIMGroup[uids.length];
        Realm r = NMS.getRealm();
        for (int i = 0; i < uids.length; i++) {
        	String groupUID = StringUtility.appendDomainToAddress(uids[i], userDomain);
        	String groupServer = StringUtility.getDomainFromAddress(groupUID, userDomain);
            // Foreign groups are tried on each outbound server until one returns a non-null group.
            if (!serverConnection && !groupServer.equalsIgnoreCase(userDomain)) {
              // group belongs to different domain than the user domain, so forward the request
              // to the appropriate server
              if(userDomain.equalsIgnoreCase(NMS.getName())) {
                    String[] servers = this.nms.getOutboundServers();
                    for(int j=0;j<servers.length;j++) {
                        String[] remoteuids = new String[1];
                        remoteuids[0] = uids[i];

                        CommandData nc = Command.create(Command.GETGROUPFROMID, remoteuids);
                        nc.user = cd.user;
                        CommandData reply = forwardToServer(servers[j], nc);
                        if (reply == null) {
                            sa[i] = null;
                        }
                        if (Command.getReplyCode(reply) < 0) {
                            sa[i] = null;
                        }
                        else {
                            iIMGroup[] gotIt = (iIMGroup[])Command.getReplyArg1(reply);
                            if(gotIt[0] != null) {
                                sa[i] = gotIt[0];
                                break;
                            }
                            else {
                                sa[i] = null;
                            }
                        }
                    }
                } else {
                    Log.out.error("User ");
                }
            } else {
                // Server connections look groups up with a null requester, and clients as
                // themselves.
                try {
                    NMSGroup nmsG = r.getGroup(userRequester, groupUID);
                    sa[i] = nmsG.getiIMGroup();
                } catch (Exception e) {
                    sa[i] = null;
                }
            }
        }
        // The status is 0 with null slots for groups not found.
        CommandData reply = Command.createReply(Command.GETGROUPFROMID, 0,
                                        res.getString("respond_ok"), sa);
        writeCommand(reply);
    }

    /**
     * GETGROUPS is refused with an empty group array; groups reach the client inside config.me at
     * login.
     */
    protected void handleGetGroups(CommandData cd) {
        CommandData reply;
        reply = Command.createReply(Command.GETGROUPS, -1, "Command not supported",
                                    new iIMGroup[0]);
        writeCommand(reply);
        return;
    }

    /**
     * Sets this user's presence. It needs the publish-presence policy, and the new status is
     * stored on the NMSUser, whose current and previous values statusChanged later reports.
     */
    protected void handleSetUserStatus(CommandData cd) {
        CommandData reply;

        // Denied before the arguments are read.
        if(!IMPolicy.canPublishPresence(this.user)) {
          reply = Command.createReply(Command.SETUSERSTATUS, -1,
                                      res.getString("Access_Denied"));
          writeCommand(reply);
          return;
        }

        Integer status = (Integer) cd.args[0];
        String reason = (String) cd.args[1];
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append(status.toString());
        l.append(" ");
        l.append(reason);
        Log.out.info(l.toString());

        // The stored status is what watchers read through statusChanged and handleWatch.
        nmsUser.setUserStatus(status.intValue(), reason);
        reply = Command.createReply(Command.SETUSERSTATUS, 0,
                                    res.getString("respond_ok"));
                // send response to client

        writeCommand(reply);
    }

    /**
     * Adds or removes presence watches for each queue in args[0] (args[1] true adds). The reply
     * carries parallel arrays of current status, reason and previous status.
     */
    protected void handleWatch(CommandData cd) {
        Realm r = NMS.getRealm();
        iIMQueue[] q = (iIMQueue[]) cd.args[0];
        Boolean b = (Boolean) cd.args[1];
        Integer[] curStatus = new Integer[q.length];
        Integer[] prevStatus = new Integer[q.length];
        String[] reason = new String[q.length];
        CommandData reply;
        // Each queue fills one slot of the three arrays, and a failure affects only that slot.
        for (int i = 0; i < q.length; i++) {
            StringBuffer l = createLogBuffer(Command.toString(cd));
            l.append(((Destination)q[i]).getName());
            l.append(" ");
            if (this.isLocal(q[i])) {
                NMSUser u;
                try {
                    // Server connections look users up by name, and clients as themselves by uid.
                    if(serverConnection) {
                        u = r.getUser(((Destination)q[i]).getName(), true);
                    }
                    else {
                        u = r.getUser(this.user, q[i].getUID());
                    }
                } catch (Exception e) {
                    l.append(" does not exist");
                    Log.out.error(l.toString());
                    curStatus[i] = new Integer(UserStatus.STATUS_ERROR);
                    prevStatus[i] = new Integer(UserStatus.STATUS_ERROR);
                    reason[i] = "NOTFOUND";
                    continue;
                }
                // Listener registration follows the flag and happens before the policy check.
                if (b.booleanValue()) {
                    u.addListener(this);
                    Log.out.debug("Adding user " + ((iIMPrincipal)u.getiIMUser()).getUID() + " to the " +
                        ((iIMPrincipal)this.user).getUID() + "  watchlist ");
                    this.watchesList.addElement(u);
                } else {
                    // Remove the listener
                    u.removeListener(this);
                    this.watchesList.removeElement(u);
                }

                // A watcher without permission sees STATUS_OFF with the Offline reason instead of
                // the real status.
                if (!IMPolicy.canWatch(this.user, u.getiIMUser(), NMS.getRealm())) {
                    l.append(" access denied ");
                    Log.out.warning(l.toString());
                    curStatus[i] = new Integer(UserStatus.STATUS_OFF);
                    prevStatus[i] = new Integer(UserStatus.STATUS_OFF);
                    reason[i] = res.getString("Offline");
                } else {
                    curStatus[i] = new Integer(u.getUserStatus());
                    prevStatus[i] = new Integer(u.getPrevUserStatus());
                    reason[i] = u.getUserStatusReason();
                    Log.out.debug(((iIMPrincipal)u.getiIMUser()).getUID() +": curStatus :  " + curStatus[i] + "prevStatus:  " + prevStatus[i]);
                    Log.out.info(l.toString());
                }
            } else {
                // Remote watches are relayed one queue at a time for default-domain users. On
                // success this connection also listens on the outbound server connection for that
                // user.
                if (belongsToDefaultDomain((iIMPrincipal)this.user)) {
                    Log.out.info(l.toString());
                    // forward command to server
                    iIMQueue[] newq = new iIMQueue[1];
                    newq[0] = q[i];
                    CommandData nc = Command.create(Command.WATCH, newq, b);
                    nc.user = cd.user;
                    reply = forwardToServer(((Destination)q[i]).getLocation(), nc);
                    if (reply == null) {
                        curStatus[i] = new Integer(UserStatus.STATUS_ERROR);
                        prevStatus[i] = new Integer(UserStatus.STATUS_ERROR);
                        reason[i] = res.getString("user_does_not_exist");
                    } else if (Command.getReplyCode(reply) < 0) {
                        curStatus[i] = new Integer(UserStatus.STATUS_ERROR);
                        prevStatus[i] = new Integer(UserStatus.STATUS_ERROR);
                        reason[i] = res.getString("user_does_not_exist");
                    } else {
                        Integer[] replyStatus = (Integer[]) Command.getReplyArg1(reply);
                        String[] replyreason = (String[]) Command.getReplyArg2(reply);
                        Integer[] replyprevStatus = (Integer[]) Command.getReplyArg3(reply);
                        curStatus[i] = replyStatus[0];
                        prevStatus[i] = replyprevStatus[0];
                        reason[i] = replyreason[0];
                        // With no outbound connection for that location, the status is returned
                        // but no later changes are relayed.
                        OutServerConnection sc = this.nms.getOutboundServer(((Destination)q[i]).getLocation());
                        if (sc != null) {
                            sc.addUserListener(this, ((Destination)q[i]
                                                     ).getUID()
                                              );
                        }
                    }
                } else {
                    curStatus[i] = new Integer(UserStatus.STATUS_ERROR);
                    prevStatus[i] = new Integer(UserStatus.STATUS_ERROR);
                    reason[i] = res.getString("user_does_not_exist");
                }
            }
        }
        // The reply argument order is status, reason, previous status; the remote branch reads
        // them back the same way through getReplyArg1 to getReplyArg3.
        reply = Command.createReply(Command.WATCH, 0,
                                    res.getString("respond_ok"), curStatus, reason, prevStatus);
        writeCommand(reply);
    }

    /**
     * Tells the sender of msgid, if logged on, that it was read. The notice names this user's
     * queue as its source. Remote queues are forwarded.
     */
    protected void handleMarkRead(CommandData cd) {
        Realm r = NMS.getRealm();
        String msgid = (String) cd.args[0];
        iIMQueue q = (iIMQueue) cd.args[1];
        CommandData reply;
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append(msgid);
        Log.out.info(l.toString());
        if (this.isLocal(q)) {
            reply = Command.createReply(Command.MARKREAD, 0,
                                        res.getString("respond_ok"));
            NMSUser u;
            try {
                if(serverConnection)
                	u = r.getUser(q.getUID(), false);
                else
                	u = r.getUser(this.user, q.getUID());
            } catch (Exception e) {
                Log.out.warning(createLogString("User not found: " +
                                                ((Destination) q).
                                                getName()));

                return;
            }
            // Offline senders get no read notice, but the reply to this peer is still OK.
            if (u.isLoggedOn()) {
                // set message status read
                iIMQueue from = new iIMQueue(this.user);
                CommandData c = Command.create(Command.MSGSTATUS, q,
                                   new Integer(MessageStatusEvent.MSGREAD),
                                   res.getString("Read"),
                                   msgid, from);

                u.send(c);
            } else {
                Log.out.debug("Message status sent to offline user " + q.getUID());
            }
        } else {
          reply = forwardToServer(((Destination)q).getLocation(), cd);
        }
        writeCommand(reply);
    }

    /**
     * Returns the ACL named by args[0]: a destination ACL, a user's presence ACL, or one of the
     * system permission lists.
     */
    protected void handleGetACL(CommandData cd) {
        CommandData reply = null;
        String type = (String) cd.args[0];
        String location = (String) cd.args[1];
        StringBuffer l =  createLogBuffer(Command.toString(cd));
        l.append(type);
        l.append(" ");
        l.append(location);
        Log.out.info(l.toString());
        Destination d = null;
        iIMUser u = null;
        // For server connections, the per-command user's server field is set to this server's
        // name.
        if(serverConnection)
            ((iIMPrincipal)user).setServer(NMS.getName());

        // Clients asking about another domain are forwarded there.
        if (!serverConnection && !location.equalsIgnoreCase(((iIMPrincipal)user).getServer())  ) {
            reply = forwardToServer(location, cd);
        }
        else {
            try {
                Object acl;
                // Destination and user types read their target from args[2]; the system types need
                // none.
                if (type.equals("destination") ) {
                    d = (Destination) cd.args[2];
                    acl = DestinationAcl.get(d, this.user);
                } else if (type.equals("user") ) {
                    u = (iIMUser) cd.args[2];
                    acl = IMPolicy.getPresenceACL(this.user, u);
                } else if (type.equals("admin")) {
                    acl = BooleanAcl.getAdmin(this.user);
                } else if (type.equals("watch")) {
                    acl = BooleanAcl.getWatch(this.user);
                } else if (type.equals("topicsAddDel")) {
                    acl = BooleanAcl.getTopicsAddDel(this.user);
                } else if (type.equals("sendAlerts")) {
                    acl = BooleanAcl.getSendAlerts(this.user);
                } else if (type.equals("roomsAddDel")) {
                    acl = BooleanAcl.getRoomsAddDel(this.user);
                } else if (type.equals("saveUserSettings")) {
                    acl = BooleanAcl.getSaveUserSettings(this.user);
                } else {
                    reply = Command.createReply(Command.GETACL, -1,
                                                res.getString("Invalid_request3"));
                    writeCommand(reply);
                    return;
                }
                // AclException maps to Access_Denied, and other failures to their exception text.
                reply = Command.createReply(Command.GETACL, 0,
                                            res.getString("respond_ok"), acl);
            } catch (AclException acle) {
                reply = Command.createReply(Command.GETACL, -1,
                                                res.getString("Access_Denied"));
                Log.out.warning("getACL Access denied");
            } catch (Exception e) {
                reply = Command.createReply(Command.GETACL, -1, e.toString());
                Log.out.error("Failed to getACL: " + e.toString());
            }
        }
        writeCommand(reply);
    }

    /**
     * Stores an ACL of the type in args[0], with the new list in args[3] and, for destinations and
     * users, the target in args[2].
     */
    protected void handleSaveACL(CommandData cd) {
      // the system lists set below answer OK unless they throw
      CommandData reply = Command.createReply(Command.SETACL, 0, res.getString("respond_ok"));
      String type = (String) cd.args[0];
      String location = (String)cd.args[1];
      Destination d = null;
      iIMUser u = null;
      Object acl = cd.args[3];
      StringBuffer l = createLogBuffer(Command.toString(cd));
      l.append(type);
      l.append(" ");
      l.append(location);
      Log.out.info(l.toString());
      // validate the user's domain
      String searchBase = null;
      try {
          // The search base lookup acts as a domain check: if it fails, nothing is saved and no
          // reply is sent.
          searchBase = NMS.getRealm().getSearchBase(this.user);
      } catch (RealmException re) {
          Log.out.error("users domain is invalid:"+((iIMPrincipal)user).getUID());
          Log.out.printStackTrace(re);
          return;
      }

      // Local for server connections or for the user's own domain; otherwise the request is
      // forwarded.
      if(serverConnection || location.equalsIgnoreCase(((iIMPrincipal)this.user).getServer()) )    {
        try {
            if (type.equals("admin") ) {
                BooleanAcl.setAdmin((BooleanAccessControlList) acl, this.user);
            }
            else if (type.equals("watch"))
                BooleanAcl.setWatch((BooleanAccessControlList) acl, this.user);
            else if (type.equals("topicsAddDel"))
                BooleanAcl.setTopicsAddDel((BooleanAccessControlList) acl, this.user);
	    else if (type.equals("sendAlerts"))
                BooleanAcl.setSendAlerts((BooleanAccessControlList) acl, this.user);
            else if (type.equals("roomsAddDel"))
                BooleanAcl.setRoomsAddDel((BooleanAccessControlList) acl, this.user);
            else if (type.equals("saveUserSettings"))
                BooleanAcl.setSaveUserSettings((BooleanAccessControlList) acl, this.user);
            else if (type.equals("destination") ) {
                 // Destination ACLs go to the ACL file, except for temporary rooms.
                 d = (Destination) cd.args[2];

                 // get the room for checking
                 boolean destinationHasAclFile = true; // assume that all topics have a file
                 RoomStorage rs = null;
                 // Temporary rooms keep participant access in RoomStorage instead of an ACL file.
                 if (d instanceof Room) {
                     rs = RoomStorage.get((Room)d);
                     if (rs.isTempRoom())
                         destinationHasAclFile = false;
                 }

                 if (destinationHasAclFile) {
                     DestinationAcl.set(d, (DestinationAccessControlList) acl, this.user);
                 } else {
                     RoomStorage.updateParticipantAccess(d, (DestinationAccessControlList) acl, this.user);
                 }

                 reply = Command.createReply(Command.SETACL, 0,
                                res.getString("respond_ok"));
             }
             else if (type.equals("user") ) {
                 u = (iIMUser) cd.args[2];
                 // check if I'm allowed to change user's presence ACL
                 if (IMPolicy.setPresenceACL(this.user, u, (BooleanAccessControlList) acl)) {
                    // send a notification if the user is currently logged in.
                    Realm r = NMS.getRealm();
                    // Once IMPolicy.setPresenceACL accepts the change, the live NMSUser is handed
                    // the new list. A failure here is logged and the reply stays OK.
                    try {
                        // get the nms user from the user uid
                        NMSUser nmsUser = r.getUser(this.user, ((iIMPrincipal)u).getUID());
                        // pass it on the ACL
                        nmsUser.aclChanged( (BooleanAccessControlList) acl);
                    } catch (Exception e) {
                        // Log that we could not pass on the ACL
                        // this should NOT affect the user
                        Log.out.warning( "unable to apply users changed ACL" );
                    }
                    reply = Command.createReply(Command.SETACL, 0,
                                res.getString("respond_ok"));

                 } else {
                    reply = Command.createReply(Command.SETACL, -1,
                                res.getString("Access_Denied"));
                    Log.out.warning("set presence acl access denied for "+((iIMPrincipal)user).getUID());
                 }
             }
             else {
                 reply = Command.createReply(Command.SETACL, -1,
                                res.getString("Invalid_request3"));
             }
         } catch (AclException acle) {
             // The log names whichever of destination or user was being changed.
             reply = Command.createReply(Command.SETACL, -1,
                                         res.getString("Access_Denied"));
             String dests = "";
             if (d != null)
                 dests = ":" + d.getName();
             if (u != null)
                 dests = ":" + ((iIMPrincipal)u).getName();
             Log.out.warning("Access denied :" + dests);

         } catch (Exception ioe) {
             reply = Command.createReply(Command.SETACL, -1,
                                         ioe.toString());
             Log.out.error("Failed to set ACL: " + ioe.toString());
         }

       }
       else {
      	  reply = forwardToServer(location, cd);
       }
       writeCommand(reply);
    }

    /**
     * Answers boolean arrays: one entry for the system permission types, and one per destination
     * or user otherwise.
     */
    protected void handleCheckACL(CommandData cd) {
      CommandData reply;
      String type = (String) cd.args[0];
      String location = (String) cd.args[1];
      Destination[] d = null;
      iIMUser[] u = null;
      Integer sAccess = (Integer) cd.args[3];
      StringBuffer l = createLogBuffer(Command.toString(cd));
      l.append(type);
      l.append(" ");
      l.append(location);
      Log.out.info(l.toString());
      int access = 0;
      // args[3] is the access level to test destinations against; it is 0 when null.
      if (sAccess != null) {
          access = sAccess.intValue();
      }

      if(serverConnection || location.equalsIgnoreCase(((iIMPrincipal)this.user).getServer()) )    {
        boolean[] b;
        if (type.equals("admin") ) {
            b = new boolean[1];
            b[0] = IMPolicy.isAdmin(this.user);
            Log.out.debug("DEBUG: "+((iIMPrincipal)user).getUID()+": "+" adminAccess: "+b[0]);
        }
        else if (type.equals("watch") ) {
            b = new boolean[1];
            b[0] = IMPolicy.canWatch(this.user);
            Log.out.debug("DEBUG: "+((iIMPrincipal)user).getUID()+": "+" watchAccess: "+b[0]);
        }
        else if (type.equals("topicsAddDel") ) {
            b = new boolean[1];
            b[0] = IMPolicy.canManageNews(this.user);
            Log.out.debug("DEBUG: "+((iIMPrincipal)user).getUID()+": "+" topicsAddDelAccess: "+b[0]);
        }
	else if (type.equals("sendAlerts") ) {
            b = new boolean[1];
            b[0] = IMPolicy.canSendAlerts(this.user);
            Log.out.debug("DEBUG: "+((iIMPrincipal)user).getUID()+": "+" sendAlertsAccess: "+b[0]);
        }

        else if (type.equals("roomsAddDel") ) {
            b = new boolean[1];
            b[0] = IMPolicy.canManageConferenceRooms(this.user);
            Log.out.debug("DEBUG: "+((iIMPrincipal)user).getUID()+": "+"roomsAddDelAccess: "+b[0]);
        }
        else if (type.equals("saveUserSettings") ) {
            b = new boolean[1];
            b[0] = IMPolicy.canChangeSettings(this.user);
            Log.out.debug("DEBUG: "+((iIMPrincipal)user).getUID()+": "+" saveUserSettingsAccess: "+b[0]);
        }
        else if (type.equals("destination") ) {
             d = (Destination[]) cd.args[2];
             if (d == null) {
                  reply = Command.createReply(Command.CHECKACL, -1,
                                res.getString("Empty_destination"));
                  writeCommand(reply);
                  return;
             }
             b = new boolean[d.length];
             for (int i = 0; i < d.length; i++) {
                 // Topics are checked against the ACL, missing or temporary rooms count as
                 // allowed, and any other kind is false.
                 if (d[i] instanceof Topic) {
                     b[i] = DestinationAcl.check(d[i], this.user, access);
                 } else if (d[i] instanceof Room) {
                    RoomStorage store = RoomStorage.get((Room)d[i]);
                    if (store == null || store.isTempRoom())
                        b[i] = true;  // temporary rooms have no ACL
                    else
                        b[i] = DestinationAcl.check(d[i], this.user, access);
                 } else {
                     b[i] = false;
                 }
            }
        }
        else if (type.equals("user") ) {
             u = (iIMUser[]) cd.args[2];
             if (u == null) {
                  reply = Command.createReply(Command.CHECKACL, -1,
                                res.getString("Empty_destination"));
                  writeCommand(reply);
                  return;
             }
             b = new boolean[u.length];
             for (int i = 0; i < u.length; i++) {
                 // Each user entry means: may the caller watch that user.
                 b[i] = IMPolicy.canWatch(this.user, u[i], NMS.getRealm());
                 Log.out.debug("DEBUG: "+((iIMPrincipal)user).getUID()+": "+" userAccess: "+b[i]);
             }
         }
         else {
             reply = Command.createReply(Command.CHECKACL, -1,
                            res.getString("Invalid_request3"));
             writeCommand(reply);
             return;
         }

         reply = Command.createReply(Command.CHECKACL, 0,
                                     res.getString("respond_ok"), b);
       }
       else {
      	  reply = forwardToServer(location, cd);
       }
       writeCommand(reply);
    }

    /**
     * Lists topics. args[0] is the location, with optional pattern and access level (default
     * READ).
     */
    protected void handleGetTopics(CommandData cd) {
        CommandData reply;
        String location = (String)cd.args[0];
        String pattern = null;
        if (cd.args.length > 1)
            pattern = (String)cd.args[1];
        int access = DestinationAccessControlList.READ;
        if (cd.args.length > 2)
            access = ((Integer)cd.args[2]).intValue();
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append(location);
        if ((location == null) || (location.length()==0) ||(location.equals("*"))) {
            // local
            Settings s = Settings.getSettings();
            Topic[] t = null;
            // Without a pattern, a client gets its subscribed topics instead of a search.
            if (pattern == null && ! this.serverConnection)
                t = RosterManager.getSubscribedTopics(this.user);
            else
                t = s.getTopics(this.user, pattern, access, false);
            // remote
            String[] sa = this.nms.getOutboundServers();
            // Results from every outbound server are appended after the local ones, in server
            // order; a server that returns null adds nothing.
            if (sa != null && sa.length > 0) {
                CommandData nc;
                LinkedList list = new LinkedList();
                int i;
                if (t != null) {
                    for (i = 0; i < t.length; i++) {
                        list.add(t[i]);
                    }
                }
                for (i = 0; i < sa.length; i++) {
                    nc = Command.create(Command.GETTOPICS, sa[i], pattern, new Integer(access));
                    CommandData rep = this.forwardToServer(sa[i], nc);
                    t = (Topic[])Command.getReplyArg1( rep );
                    if (t != null) {
                        for (int k = 0; k < t.length; k++) {
                            list.add(t[k]);
                        }
                    }
                }
                // Example: 2 local topics and servers returning 3 and null give a 5-element array.
                i = 0;
                t = new Topic[list.size()];
                for (Iterator iter = list.iterator(); iter.hasNext(); ) {
                    t[i++] = (Topic)iter.next();
                }
            }

            if (t != null)
                l.append(", found " + t.length);
            reply = Command.createReply(Command.GETTOPICS, 0,
                                        res.getString("respond_ok"), t);
        }
        else {
            // A named local server searches with the final flag true, unlike the wildcard case.
            if (location.equalsIgnoreCase(NMS.getName()) ) {
                Settings s = Settings.getSettings();
                Topic[] t = null;

                if (pattern == null && ! this.serverConnection)
                    t = RosterManager.getSubscribedTopics(this.user);
                else
                    t = s.getTopics(this.user, pattern, access, true);
                if (t != null)
                    l.append(", found " + t.length);
                reply = Command.createReply(Command.GETTOPICS, 0,
                                            res.getString("respond_ok"), t);
            }
            else {
                // forward to the server specified in location
                reply = forwardToServer(location, cd);
            }
        }
        Log.out.info(l.toString());

        writeCommand(reply);
    }

    /**
     * Same shape as handleGetTopics, but remote rooms are merged only when a pattern is given and
     * the caller is in the default domain.
     */
    protected void handleGetRooms(CommandData cd) {
        CommandData reply;
        String location = (String)cd.args[0];
        Log.out.debug("handleGetRooms: location: " + location);
        String pattern = null;
        if (cd.args.length > 1)
            pattern = (String)cd.args[1];
        Log.out.debug("handleGetRooms: pattern: " + pattern);
        int access = DestinationAccessControlList.READ;
        if (cd.args.length > 2) {
            Log.out.debug("handleGetRooms: access: " + cd.args[2]);
            access = ((Integer)cd.args[2]).intValue();
        }
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append(location);
        Log.out.info(l.toString());
        if ((location == null) || (location.length() == 0) || (location.equals("*"))) {
            Settings s = Settings.getSettings();
            Room[] r = null;
            if (pattern == null && !this.serverConnection)
                r = RosterManager.getSubscribedRooms(this.user, this);
            else
                r = s.getRooms(this.user, pattern, access, false);
            // Subscribed-room lists are never merged with remote results.
            if (pattern != null) {
                // If we're doing a search, we should include remote rooms that we can read in this list
                String userDomain = ((iIMPrincipal) user).getServer();
                if (userDomain.equalsIgnoreCase(NMS.getName())) {
                    String[] sa = this.nms.getOutboundServers();
                    if (sa != null && sa.length > 0) {
                        CommandData nc;
                        LinkedList list = new LinkedList();
                        int i;
                        if (r != null) {
                            for (i = 0; i < r.length; i++) {
                                list.add(r[i]);
                            }
                        }
                        for (i = 0; i < sa.length; i++) {
                            nc = Command.create(Command.GETROOMS, sa[i], pattern,
                                                 new Integer(access));
                            CommandData rep = this.forwardToServer(sa[i], nc);
                            r = (Room[]) Command.getReplyArg1(rep);
                            if (r != null) {
                                for (int k = 0; k < r.length; k++) {
                                    list.add(r[k]);
                                }
                            }

                        }
                        r = new Room[list.size()];
                        i = 0;
                        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
                            r[i++] = (Room) iter.next();
                        }
                    }
                }
            }
            if (r != null)
                Log.out.debug("handleGetRooms - returning " + r.length + " rooms.");
            else
               Log.out.debug("handleGetRooms - returning 0 rooms.");
            reply = Command.createReply(Command.GETROOMS, 0,
                                        res.getString("respond_ok"), r);
        } else {
            if (location.equalsIgnoreCase(NMS.getName())) {
                Settings s = Settings.getSettings();
                Room[] r = null;
                if (pattern == null && !this.serverConnection)
                    r = RosterManager.getSubscribedRooms(this.user, this);
                else
                    r = s.getRooms(this.user, pattern, access, true);
                reply = Command.createReply(Command.GETROOMS, 0,
                                            res.getString("respond_ok"), r);
            } else {
                reply = forwardToServer(location, cd);
            }
        }
        writeCommand(reply);
    }

    /**
     * Queues come from settings when the location is this server; any other location is forwarded.
     */
    protected void handleGetQueues(CommandData cd) {
        CommandData reply;
        String location = (String)cd.args[0];
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append(location);
        Log.out.info(l.toString());
        if (location.equalsIgnoreCase(NMS.getName())) {
            Settings s = Settings.getSettings();
            iIMQueue[] q = s.getQueues(this.user);
            reply = Command.createReply(Command.GETQUEUES, 0,
                                        res.getString("respond_ok"), q);
            writeCommand(reply);
        } else {
            //should check the location is known outgoing server
            reply = forwardToServer(location, cd);
            writeCommand(reply);
        }
    }

    /**
     * Only clients may list the outbound servers.
     */
    protected void handleGetServers(CommandData cd) {
        CommandData reply;
        StringBuffer l = createLogBuffer(Command.toString(cd));
        if (serverConnection) {
            l.append("Access Denied");
            Log.out.warning(l.toString());
            reply = Command.createReply(Command.GETSERVERS, -1,
                                        res.getString("Access_Denied"));
            writeCommand(reply);
        } else {
            Log.out.info(l.toString());
            String[] sa = this.nms.getOutboundServers();
            reply = Command.createReply(Command.GETSERVERS, 0,
                                        res.getString("respond_ok"), sa);
            writeCommand(reply);
        }
    }

    /**
     * Updates a destination's stored properties. Local destinations need MANAGE; the exception
     * message becomes the reply text on failure.
     */
    protected void handleSaveDestinationProperties(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        l.append(" dest ");
        CommandData reply;
        Destination d = (Destination) cd.args[0];
        l.append(d.getUID());
        if (this.isLocal(d)) {
            // Remote destinations skip this check here; the forward reply decides.
            if (DestinationAcl.check(d, this.user, DestinationAccessControlList.MANAGE)) {
                Settings s = Settings.getSettings();
                try {
                    s.updateDestination(d);
                    Log.out.info(l.toString());
                    reply = Command.createReply(cd.command, 0,
                                                res.getString("OK"));

                } catch (Exception e) {
                    l.append(": " + e.getMessage());
                    Log.out.warning(l.toString());
                    reply = Command.createReply(cd.command, -1,
                                                e.getMessage());
                }
            } else {
                reply = Command.createReply(cd.command, -1,
                                            res.getString("Access_Denied"));
                l.append("no sufficient privilege");
                Log.out.warning(l.toString());
            }
        } else {
            reply = forwardToServer(d.getLocation(), cd);
        }
        writeCommand(reply);
    }

    /**
     * Records the peer's protocol version from args[2] and replies OK.
     */
    protected void handleHello(CommandData cd) {
        StringBuffer l = createLogBuffer(Command.toString(cd));
        CommandData reply;
        l.append("peer version ");
        l.append((String)cd.args[1]);
        l.append(" - protocol version ");
        String ver = (String)cd.args[2];
        // The version keeps only the first and last characters of the string. For example "3.0"
        // gives "3.0" and 3.0f, while "1.2.3" gives "1.3".
        String netVer = new StringBuffer().append(ver.charAt(0)).append(".").append(ver.charAt(ver.length()-1)).toString();
        this._peerVersion = Float.parseFloat(netVer);
        l.append(netVer);
        Log.out.info(l.toString());
        reply = Command.createReply(Command.HELLO, 0,
                                        res.getString("respond_ok"));
        writeCommand(reply);
    }

    /**
     * Adds or removes a roster subscription to args[0] for the user in optional args[1],
     * defaulting to the caller.
     */
    void handleSubscribe(CommandData cd, boolean remove) {
        CommandData reply = null;
        iIMUser u = this.user;
        Destination d = (Destination) cd.args[0];
        if (cd.args.length > 1)
            u = (iIMUser) cd.args[1];

        // When the target equals the logged-in user, the connection's own user object is used in
        // its place.
        if (this.user != null && ((iIMPrincipal)u).equals(this.user))
            u = this.user;
        if (this.isLocal(d)) {
            try {
                // Unsubscribing needs no ACL check; subscribing needs READ for the target user.
                if ( remove ) { // unsubscribe
                    RosterManager.removeSubscription(d, u);
                    reply = Command.createReply(cd.command, 0,
                                                res.getString("respond_ok"));

                } else {
                    if (DestinationAcl.check(d, u, DestinationAccessControlList.READ)) {
                        RosterManager.addSubscription(d, u);
                        reply = Command.createReply(cd.command, 0,
                                                res.getString("respond_ok"));
                    } else {
                         Log.out.info("Subscribe access denied for "+
                                      ((iIMPrincipal)u).getUID() + " to " + d.getUID());

                        reply = Command.createReply(cd.command, -1,
                                    res.getString("Access_Denied"));
                    }
                }
            } catch (Exception e) {
                Log.out.printStackTrace(e);
                reply = Command.createReply(cd.command, -1, e.getMessage());
            }
        } else {
            // Remote subscriptions are forwarded only for default-domain users, and the local
            // roster changes only after the remote side answers 0.
            if (((iIMPrincipal)this.user).getServer().equals(NMS.getName())) {
                reply = forwardToServer(d.getLocation(), cd);
                try {
                    if (Command.getReplyCode(reply) == 0 && remove)
                        RosterManager.removeSubscription(d, u);
                    else if (Command.getReplyCode(reply) == 0)
                        RosterManager.addSubscription(d, u);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        writeCommand(reply);
    }

    /**
     * Milliseconds since the epoch of the last received command.
     */
    public long getLastNetworkActionTime() {
        return lastNetworkAction.getTime();
    }

    /**
     * Returns false once the socket is closed; listener callbacks use that to unregister. A null
     * command only prints a stack trace and is still passed to the socket.
     */
    public boolean writeCommand( CommandData cd ) {
        if(cd == null)
             Thread.dumpStack();
        // Null after onClose, so every late write reports failure.
        if ( nmsSocket == null )
            return false;

        return nmsSocket.sendCommand(cd);
    }

    /**
     * Does nothing after onClose has cleared the socket.
     */
    public void close() {
        if ( nmsSocket == null )
            return;
        nmsSocket.close();
    }

    /**
     * Releases everything this connection registered and removes it from the server.
     */
    public void onClose() {

        if ( nmsSocket == null ) {
            return;
        }

        // Cleared first, so a repeated call returns early and later writes fail.
        nmsSocket = null;
        // Subscriptions are torn down only for primary logins; every login is removed from the
        // server and logged out of the archive.
        if (loginType == ConnectionFactory.LOGINTYPE_PRIMARY) {
	        Enumeration e = this.queuesStartList.elements();
	        while (e.hasMoreElements()) {
	            NMSUser u = (NMSUser) e.nextElement();
	            // no logoff event
	            u.deleteConnection(false);
	        }
	        this.queuesStartList.removeAllElements();

	        // remove user from room
	        for (Iterator i = this.roomsStartList.iterator(); i.hasNext(); ) {
	            String roomName = (String)i.next();
	            // Rooms are looked up by name again, and a room removed meanwhile is skipped.
	            RoomStorage rs = RoomStorage.get(roomName);
	            if (rs != null) {
	                rs.removeUser(this, false);
	            }
	        }
	        this.roomsStartList.clear();

	        // remove topic listeners
	        e = this.topicsStartList.elements();
	        while (e.hasMoreElements()) {
	            Storage s = (Storage) e.nextElement();
	            s.removeListener(this);
	        }
	        this.topicsStartList.removeAllElements();

	        // remove user watch listeners
	        e = this.watchesList.elements();
	        while (e.hasMoreElements()) {
	            NMSUser u = (NMSUser) e.nextElement();
	            u.removeListener(this);
	        }

	        this.watchesList.removeAllElements();
        }
        // notify nms that we no longer exist
        this.nms.disconnected(this);

        // The archive logout follows removal from the server registry.
        if ( archive.enabled() && user != null ) {
            archive.onLogout(((iIMPrincipal)user).getUID());
        }

        StringBuffer s = createLogBuffer("Disconnected");
        s.append(" users(");
        // The count is logged after disconnection, so it no longer includes this connection.
        s.append(nms.getClientConnectionCount());
        s.append(")");
        Log.out.info(s.toString());
    }

    /**
     * Entry point for every command read from the socket. It checks authentication, sets the
     * acting user, refreshes the SSO session for clients and dispatches to the matching handler.
     */
    public void onCommand(CommandData nc) {
        try {
            // Updated before any check, so even refused commands count as network activity.
            lastNetworkAction =  LazyDate.getDate();

            // Before authentication only AUTH and HELLO pass; anything else gets a -1 reply and
            // the socket closes.
            if (!authed) {
                if (!(nc.command == Command.AUTH || nc.command == Command.HELLO)) {
                    Log.out.error("unknown> issued " + Command.toString(nc) +
                                             " without logging on first");
                    CommandData reply = Command.create(Command.REPLY,
                                            new Integer(nc.command), new Integer( -1),
                                            res.getString("Must_Auth_First"));
                    writeCommand(reply);
                    close();
                    return;
                }
            }

            // On a server connection the acting user changes per command: it is the user the
            // sending server put into the command.
            if (this.serverConnection) {
                this.user = nc.user;
            }

            if (this.user != null)
                Log.out.debug(((iIMPrincipal)this.user).getUID()+": Received "+Command.toString(nc));
            else
                Log.out.debug(this.uid+": Received "+Command.toString(nc));

            // SSO client connection, check for and refresh session
            if (!this.serverConnection &&
                nc.command != Command.PING &&
                nc.command != Command.HELLO &&
                nc.command != Command.AUTH) {

                // Client commands other than PING, HELLO and AUTH need the SSO session to refresh.
                // A failed refresh replies, closes and clears authed.
                if ( !SSO.refresh(this.user) ) {
                    Log.out.info("session expired: " + ((iIMPrincipal)this.user).getUID());
                    CommandData reply = Command.create(Command.REPLY,
                                            new Integer(nc.command), new Integer( -1),
                                            "Session expired");
                    writeCommand(reply);
                    close();
                    this.authed = false;
                    return;
                }
            }

            switch (nc.command) {
                // PING only refreshes lastNetworkAction above.
                case Command.PING:
                    // keep-alive
                    break;

                case Command.HELLO:
                    handleHello(nc);
                    break;

                case Command.AUTH:
                    handleAuth(nc);
                    break;

                case Command.START:
                    handleStart(nc);
                    break;

                case Command.STOP:
                    handleStop(nc);
                    break;

                case Command.ADDMSG:
                    handleAddMsg(nc);
                    break;

                case Command.DELMSG:
                    handleDelMsg(nc);
                    break;

                case Command.SAVESETTINGS:
                    handleSaveSettings(nc);
                    break;

                case Command.ADDTOPIC:
                    handleAddTopic(nc);
                    break;

                case Command.REMOVETOPIC:
                    handleDelTopic(nc);
                    break;

                case Command.GETUSERS:
                    handleGetUsers(nc);
                    break;

                case Command.GETGROUPS:
                    handleGetGroups(nc);
                    break;

                case Command.WATCH:
                    handleWatch(nc);
                    break;

                case Command.MARKREAD:
                    handleMarkRead(nc);
                    break;

                case Command.ADDROOM:
                    handleAddRoom(nc);
                    break;

                case Command.REMOVEROOM:
                    handleRemoveRoom(nc);
                    break;

                case Command.GETACL:
                    handleGetACL(nc);
                    break;

                case Command.SETACL:
                    handleSaveACL(nc);
                    break;

                case Command.CHECKACL:
                    handleCheckACL(nc);
                    break;

                case Command.GETROOMS:
                    handleGetRooms(nc);
                    break;
                    
                case Command.GETTOPICS:
                    handleGetTopics(nc);
                    break;

                case Command.GETQUEUES:
                    handleGetQueues(nc);
                    break;

                case Command.GETSERVERS:
                    handleGetServers(nc);
                    break;

                case Command.GETSETTINGS:
                    handleGetSettings(nc);
                    break;

                case Command.ISMEMBEROF:
                    handleIsMemberOf(nc);
                    break;

                case Command.SETUSERSTATUS:
                    handleSetUserStatus(nc);
                    break;

                case Command.GETGROUPFROMID:
                    handleGetGroupsFromID(nc);
                    break;

                case Command.USERSEARCH:
                    handleUserSearch(nc);
                    break;
                case Command.SAVEDESTPROPS:
                    handleSaveDestinationProperties(nc);
                    break;

                case Command.ARCHIVE:
                    handleSetArchive(nc);
                    break;

                case Command.GETANYFROMID:
                    handleGetAnyFromID(nc);
                    break;

                case Command.SUBSCRIBE:
                    handleSubscribe(nc, false);
                    break;

                case Command.UNSUBSCRIBE:
                    handleSubscribe(nc, true);
                    break;

                case Command.SENDGROUPS:
                    handleSendGroups(nc);
                    break;

                // Unknown commands are logged and get no reply.
                default:
                    Log.out.error(createLogString("Unknown Command: " +
                                             nc.command));
            }
        } catch (Exception e) {
            // Any handler exception becomes a -1 reply for that command, so the peer is not left
            // waiting; the connection stays open.
            Log.out.error("Exception while processing " + Command.toString(nc) + " - " + e.toString());
            Log.out.printStackTrace(e);
            if (nc != null) {
                CommandData reply = Command.createReply(nc.command, -1,
                        "Exception while processing " + e.toString());
                writeCommand(reply);
            }
        }
        return;
    }
}
