package com.meltatra.im.server;

import com.sun.im.provider.AccessControlItem;
import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.provider.PollArchiveProvider;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * 
 * Example shows how to archive messages 
 * 
 */

public class ExampleArchiveProvider extends ArchiveProvider
implements PollArchiveProvider, NewsArchiveProvider 
{

    /**
     * For this example, just log the messages into a file (url)
     *
     * @param url full path to the file
     */
    public ExampleArchiveProvider(String url) {
	// _msgLogUrl is used as a plain file path; FileWriter opens it in append mode.
	_msgLogUrl = url;
	// "SSSS" pads milliseconds to four digits, so 45 ms prints as "0045". The formatter is shared,
	// so every use locks on it.
	_dateFormat = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss.SSSS");
    }

    /**
     * Loaded by name from iim_server.msg_archive.provider: logs into the file
     * iim_server.msg_archive.url (default iim_msg.log in the log dir)
     */
    public ExampleArchiveProvider() {
	// ServerConfig.getServerConfig() must not be null here; this constructor has no fallback for
	// it.
	this(ServerConfig.getServerConfig().getSetting(ArchiveProviders.ARCHIVE_URL,
		NMS.getLogDir() + File.separator + "iim_msg.log"));
    }

    /**
     * Called when a multi user conference is set up.
     *
     * @param conferenceAddress  conference nick name
     * @param initiatorAddress person who requests the set up
     */
    public void onSetup(String conferenceAddress, String initiatorAddress) {
	writeConferenceEvent(conferenceAddress,OPEN,initiatorAddress);
    }

    /**
     * Called when someone joins a conference.
     *
     * @param conferenceAddress  conference nick name
     * @param participantAddress participant identifier
     */
    public void onJoin(String conferenceAddress, String participantAddress) {
	writeConferenceEvent(conferenceAddress,JOIN,participantAddress);
    }

    /**
     * Called when someone leaves a conference.
     *
     * @param conferenceAddress  conference nick name
     * @param participantAddress participant identifier
     */
    public void onLeave(String conferenceAddress, String participantAddress) {
	writeConferenceEvent(conferenceAddress,LEFT,participantAddress);
    }

    /**
     * Called when a conference closes.
     *
     * @param conferenceAddress  conference nick name
     */
    public void onClose(String conferenceAddress,String initiatorAddress) {
	writeConferenceEvent(conferenceAddress,CLOSE,initiatorAddress);
    }

    /**
     * Called when a user is invited to a conference
     *
     * @param conferenceAddress conference nick name
     * @param message invitation message
     */
    public void onInvite(String conferenceAddress, ReadOnlyMessage message) {
	writeMessage(message);
    }

    /**
     * Called when a message is sent to a conference
     *
     * @param conferenceAddress conference nick name
     * @param message message
     */
    public void onConferenceMessage(String conferenceAddress, ReadOnlyMessage message) {
	// The event line and the message record share one timestamp.
	Date date = writeConferenceEvent(conferenceAddress,MESSAGE,message.getOriginator());
	writeMessage(message,date);
    }

    /**
     * Called when receiving a message.
     *
     * @param message message
     */
    public void onMessage(ReadOnlyMessage message) {
	writeMessage(message);
    }

    /**
     * write the message to the log
     *
     * @param message
     */
    private void writeMessage(ReadOnlyMessage message) {
	Date date = new Date();
	writeMessage(message,date);
    }
	
    /**
     * write the message to the log
     *
     * @param message
     * @param date time stamp
     */
    private void writeMessage(ReadOnlyMessage message,Date date) {
	// Record layout: From, To, Message-Id, Subject and Date lines ending in CRLF, a blank line,
	// then per part a Content-type line and its text, closed by a lone "." line. readLine drops
	// line ends, so each part's lines run together.
	PrintWriter os;
	String s;

	os = null;
	try  {
	    os = getWriter();
	    // Null means the file could not be opened; the record is dropped and the next call tries
	    // to open the file again.
	    if (os == null) {
		return;
	    }

	    StringBuffer ret = new StringBuffer("From: ");
	    ret.append(message.getOriginator());
	    ret.append("\r\nTo: ");
	    String to[] = message.getRecipients();
	    for (int i = 0; i<to.length; i++) {
		ret.append(to[i]);
	    }
	    ret.append("\r\nMessage-Id: ");
	    ret.append(message.getMessageId());
	    ret.append("\r\nSubject: ");
	    ret.append(message.getHeader("subject"));
	    ret.append("\r\nDate: ");
	    ret.append(date.toString());
	    ret.append("\r\n\r\n");

	    ReadOnlyMessagePart[] parts = message.getReadOnlyParts();
	    for (int i = 0; i<parts.length; i++) {
		ret.append("Content-type: ");
		ret.append(parts[i].getContentType());
		ret.append("\r\n");
		// A part that cannot be read is skipped; the rest of the record is still written.
		try {
		    InputStream is = parts[i].getInputStream();
		    if (is != null) {
			BufferedReader br;
			br = new BufferedReader(new InputStreamReader(is));
			while ((s = br.readLine()) != null) {
			    ret.append(s);
			}
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }

	    ret.append("\r\n.\r\n\r\n");

	    os.print(ret.toString());
	    os.flush();
	} catch (Exception e) {
	    Log.out.warning("Failed to archive message " + e);	
	    // Closing drops the writer, so the next record reopens the file instead of reusing a
	    // failed stream.
	    closeWriter();
	}
    }

    /**
     * Write the conference event
     *
     * @param conferenceAddress conference nick name
     * @param type
     * @param uid
     */
    private Date writeConferenceEvent(
	    String conferenceAddress, int type, String uid)
    {
	Date date = new Date();
	PrintWriter os = null;

	try  {
	    os = getWriter();
	    if (os == null) {
		return date;
	    }

	    StringBuffer ret = new StringBuffer();
	    // SimpleDateFormat keeps state while formatting, so concurrent calls on the shared
	    // instance must not overlap.
	    synchronized (_dateFormat) {
		ret.append(_dateFormat.format(date));
	    }
	    switch (type) {
		case JOIN:
		    ret.append(" JOIN(");
		    break;
		case CLOSE:
		    ret.append(" CLOSE(");
		    break;
		case LEFT:
		    ret.append(" LEFT(");
		    break;
		case OPEN:
		    ret.append(" OPEN(");
		    break;
		case MESSAGE:
		    ret.append(" MESSAGE(");
		    break;
		case LOGIN:
		    ret.append(" LOGIN(");
		    break;
		case LOGOUT:
		    ret.append(" LOGOUT(");
		    break;
		default:
		    ret.append(" CACA(");
		    break;
	    }

	    if (uid != null) {
	        ret.append(uid);
	        try {
		    // If the lookup throws, the " <dn>" suffix is left out and the line shows only the
		    // uid.
		    String dn = NMS.getDistinguishedName(uid);
		    ret.append(" <");
		    ret.append(dn);
		    ret.append(">");
		} catch (Exception e) {
		    Log.out.printStackTrace(e);
	        }
	    }

	    AccessControlList acl = null;

	    // Login and logout pass a null address, so their lines carry no conference and no access
	    // list.
	    if (conferenceAddress != null) {
		ret.append(",");
		ret.append(conferenceAddress);
		acl = NMS.getAccessControlList(conferenceAddress);
	    }
	    ret.append(")");

	    if (acl != null) {
		ret.append("\r\n Access list \ndefault access: ");
		ret.append(acl.getDefaultAccess());
		ret.append("\r\n");

		for (Enumeration e = acl.getAccessControlItems(); 
			e.hasMoreElements(); )
		{
		    AccessControlItem aci =
			    (AccessControlItem) e.nextElement();
		    ret.append("    " + aci.subjectUID + " <"
			    + aci.subjectDistinguishedName + ">: "
			    + aci.access + "\r\n");
		}
	    }

	    ret.append("\r\n.\r\n");
		
	    os.print(ret.toString());
	    os.flush();
	} catch (Exception e) {
    Log.out.printStackTrace(e);
	    Log.out.warning("Failed to archive conference event " + e);	
	    closeWriter();
	}
	return date;
    }

    /**
     * Access writer
     *
     * @return writer
     */
    private synchronized PrintWriter getWriter() {
	// Opens lazily in append mode so records survive restarts; a failed open leaves _pw null and
	// is retried on the next call. Synchronized with closeWriter so an open and a close never
	// interleave.
	if (_pw == null) {
	    try {
		_pw = new PrintWriter(new FileWriter(_msgLogUrl,true));
	    } catch (Exception e) {
		Log.out.error("Failed to open archive writer " + e);	
	    }
	}
	return _pw;
    }

    /**
     * Close writer
     */
    private synchronized void closeWriter() {
	// Close errors are ignored; _pw is reset either way so getWriter opens a fresh writer.
	try {
	    if (_pw != null) {
		_pw.close();
	    }
	} catch (Exception e) { }
	_pw = null;
    }

    private String _msgLogUrl;
    private PrintWriter _pw;
    private SimpleDateFormat _dateFormat;

    private static final int JOIN = 1;
    private static final int CLOSE = 2;
    private static final int LEFT = 3;
    private static final int OPEN = 4;
    private static final int MESSAGE = 5;
    private static final int LOGIN = 6;
    private static final int LOGOUT = 7;

    /**
     * Called when the archive is open
     * @throws java.lang.Exception
     */
    public void open() throws Exception {
	// Only the parent directories are created here; the file itself appears on the first write.
	File f = new File(_msgLogUrl);
	File dir = f.getParentFile();
	if ((dir != null) && (! dir.exists())) {
	    dir.mkdirs();
	}
    }

    /**
     * Called when someone log in.
     *
     * @param uid
     */
    public void onLogin(String uid) {
	writeConferenceEvent(null,LOGIN,uid);
    }

    /**
     * Called when someone logout.
     *
     * @param uid
     */
    public void onLogout(String uid) {
	writeConferenceEvent(null,LOGOUT,uid);
    }

    /**
     *
     * @param originator
     * @param pollData
     */
    public void newPoll(String originator, Poll pollData) {
	Log.out.warning("newPoll called: ");
	try {
	    PrintWriter os = getWriter();
	    StringBuffer ret = new StringBuffer();
	    ret.append(" poll\n");
	    ret.append(pollData.toString());
	    os.print(ret.toString());
	    os.flush();
	} catch (Exception e) {
    Log.out.printStackTrace(e);
	    Log.out.warning("Failed to archive conference event " + e);	
	    closeWriter();
	}
    }

    /**
     *
     * @param originator
     * @param pollId
     * @param answer
     */
    public void pollAnswer(String originator, String pollId, String answer) {
	Log.out.warning("pollAnswer called: " + answer);
	try {
	    PrintWriter os = getWriter();
	    StringBuffer ret = new StringBuffer();
	    // Only a marker line goes to the archive file; the answer itself is in the server log
	    // above.
	    ret.append(" poll reply\n");
	    os.print(ret.toString());
	    os.flush();
	} catch (Exception e) {
    Log.out.printStackTrace(e);
	    Log.out.warning("Failed to archive conference event " + e);	
	    closeWriter();
	}
    }

    /**
     *
     * @param addr
     * @param uid
     */
    public void onSubscribe(String addr, String uid) {
    }

    /**
     *
     * @param addr
     * @param uid
     */
    public void onUnsubscribe(String addr, String uid) {
    }

    /**
     *
     * @param addr
     * @param message
     */
    public void onNewsMessage(String addr, ReadOnlyMessage message) {
	PrintWriter os = getWriter();
	if (os != null) {
	    // This marker line goes right before the message record it announces.
	    os.println("News Message Received");
	}
	writeMessage(message);
    }
}
