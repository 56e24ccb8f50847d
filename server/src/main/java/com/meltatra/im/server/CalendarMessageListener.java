package com.meltatra.im.server;

import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMQueue;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VTodo;
import com.sun.comclient.calendar.socs.SOCSEvent;
import com.sun.comclient.calendar.socs.SOCSTodo;

import java.io.StringReader;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;

/**
 *  Class CalendarMessageListener:
 * 
 * Listen to reminder and send a message to the user
 */
class CalendarMessageListener implements MessageListener {
    /**
     * Defaults, kept unless the parameter string overrides them.
     */
    String _subject= "calendar.alarm";
    iIMQueue _originator= new iIMQueue("calendar_server", NMS.getName());
    Topic _topic;
    boolean _isTodo= false;
    JMSCalendarMessageListener fac;

    public CalendarMessageListener(JMSCalendarMessageListener factory,
      String topic, String param) {
	fac= factory;
	// Get parameters from configuration
	// it contains the following parameters
	// originator=calendar_server&eventtype=calendar.alarm
	StringTokenizer st= new StringTokenizer(param, "&");
	while (st.hasMoreTokens()) {
	    String s= st.nextToken();
	    int i= s.indexOf('=');
	    // Pairs with no '=' or with an empty key are ignored. Unknown keys are ignored too.
	    if (i > 0) {
		String key= s.substring(0, i);
		if (key.equals("originator")) {
		    _originator= new iIMQueue(s.substring(i+1), NMS.getName());
		}
		if (key.equals("eventtype")) {
		    _subject= s.substring(i+1);
		    if (_subject.endsWith(".todo")) {
			_isTodo= true;
		    }
		}
	    }
	}
    }

    public void onMessage(Message msg) {
	// A null message is taken as the end of the connection and is reported to the factory.
	if (msg == null) {
	    fac.connectionClosed();
	    return;
	}
	TextMessage tMsg= (TextMessage)msg;
	try {
	    boolean isTodo= _isTodo;
	    if (!isTodo) {
		String type= msg.getStringProperty("comptype");
		if ((type != null) && type.equalsIgnoreCase("todo")) {
		    isTodo= true;
		}
	    }
	    String calid= msg.getStringProperty("calid");
	    if (calid != null) {
		String uid= calid;
		// The user id is the part before the first colon, so a calid of the form name:cal gives
		// name. A colon at index 0 keeps the whole calid.
		int colon= calid.indexOf(':');
		if (colon > 0) {
		    uid= calid.substring(0, colon);
		}
		iIMQueue q= new iIMQueue(uid, NMS.getName());
		NMSUser u= null;
		try {
		    u= NMS.getRealm().getUser(q.getUID());
		} catch (Exception e) {
		    u= null;
		}
		// A user that cannot be found drops the reminder with only a warning.
		if (u == null) {
		    Log.out.warning("CalendarReminder: User "+q.getUID()+
			" Does not exist.");
		    return;
		}
		QueueMsg m= new QueueMsg();
		m.addTo(q);
		m.setFrom(_originator);
		String subject= _subject;
		if (isTodo) {
		    if (!subject.endsWith(".todo")) {
			subject= subject+".todo";
		    }
		} else {
		    if (!subject.endsWith(".event")) {
			subject= subject+".event";
		    }
		}
		m.setSubject(subject);
		String content= getTextCalendarContent(tMsg.getText(), isTodo);
		m.setBody(content);
		m.setContentType("text/calendar");
		u.send(m);
		Log.out.debug("CalendarReminder: message sent to "+q.getUID());
	    }
	} catch(JMSException e) {
	    Log.out.printStackTrace(e);
	}
    }
    
    
    /**
     * Converts only when "<?xml" starts within the first 12 characters, using the default time
     * zone. If parsing fails or gives null, the original text is returned.
     */
    private String getTextCalendarContent(String text, boolean todo) {
        
        // Convert XML calendar data to RFC 2445 text
        try {
            int i = text.indexOf("<?xml");
            if (i>=0 && i<12) {
                        
                StringReader strReader = new StringReader(text);
                                
                TimeZone tz = TimeZone.getDefault();
                if (todo) {
                    VTodo c = SOCSTodo.parse(strReader, tz);
                    if (c!=null) return c.toRFC2445();
                } else {
                    VEvent c = SOCSEvent.parse(strReader, tz);
                                    
                    if (c!=null) return c.toRFC2445();
                }
            }
        } catch (Exception e) {
           Log.out.printStackTrace(e);
        }
        return text;
    }
    
    
}
