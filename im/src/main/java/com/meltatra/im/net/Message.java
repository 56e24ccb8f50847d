package com.meltatra.im.net;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 *  The message class represents a message that can be sent or received 
 *  between SIMS users. 
 */
public abstract class Message implements Serializable {
  /**
   * Unique per process, see the constructor.
   */
  protected String msgid;
  protected Destination from=null;
  /**
  * Message recipients as an array of Destination objects
  */
  protected Destination to[]=null;

  protected Date creationDate = new Date();
  protected Date expireDate = null;
  protected Date futureSendDate = null;
  /**
   * The content type decides the body's class: Hashtable for net/htmlex, net/urlex and net/poll,
   * URL for net/url, Object[] for net/chatex and net/invite (text at 0, attachment name at 2,
   * bytes at 3), otherwise a String.
   */
  protected String contentType = "net/html";
  protected String lang = Locale.getDefault().toString();
  protected String subject = "no subject";
  protected Object body = null;
  
  /**
   * Not serialized, so a deserialized message is always unread.
   */
  protected transient boolean markRead = false;
  
  static final long serialVersionUID = -6972605931843726119L;
  /**
   * Shared by all instances and guarded by timeLock.
   */
  static long lastTime = 0;
  static int lastTimeIndex=0;
    
  static Object timeLock = new Object();

  /**
   * Read once when the class loads; later changes to the default locale do not reach new messages.
   */
  static Locale defaultLocale = Locale.getDefault();

  /**
  * ID in FType for the "real" body (HTML).*/
  static final public String ID_BODY = "BODY";
  
  /** ID in FType for the attached files (HTML message only) */
  static final private String ID_FILES = "FILES";
  /**
   * Default constructor.
   */
  public Message() {
    long t = System.currentTimeMillis();
    
    // Counts messages created within the same millisecond, so two messages at t=1000 get
    // "iim.<pid>.1000.0" and "iim.<pid>.1000.1". It restarts at 0 on each new millisecond.
    int index = 0;
    synchronized (timeLock) {
        if (lastTime==t) {
            index = ++lastTimeIndex;
        }
        else {
            lastTime = t;
            lastTimeIndex = 0;
        }
    }
    
    msgid = new StringBuffer().append("iim.") 
                              .append(ConnectionFactory.processId)
                              .append(".") 
                              .append(Long.toString(t))
                              .append(".") 
                              .append(index)
                              .toString();   
    // Overrides the lang set by the field initializer.
    setLocale(defaultLocale);
  }


  /**
   * Flag the message as read.
   */
  public void markRead () {
      markRead  = true;
  }
  
  /**
   * @return Read status of the message.
   */
  public boolean isMarkedRead() {
      return markRead;
  }

  /**
   *  Returns the subject of this message.  The subject is the message title.
   *  @return    The subject of this message.
   */
  public String getSubject() {
      return subject;
  }

  /**
   *  Set the subject of this message. 
   *
   *  @param s   The subject string.
   */
  public void setSubject(String s) {
    subject = s;
  }

  /**
   *  Return the source of this message.
   */
  public Destination getFrom() {
    return from;
  }

  /**
   * Set the message sender.
   */
  public void setFrom(Destination d) {
    from = d;
  }
    
  /**
   *  Sets the message recipients. <code>d</code> is an array of 
   *  <code>Destination</code> objects.
   */
  public void setTo(Destination [] d) {
    to=d;
  }

  /**
   *  Add a recipient (Destination object).
   */
  public void addTo(Destination d) {
        // An empty array is treated like null. Otherwise the array is copied on each call, so
        // arrays returned earlier by getTo are left unchanged.
        if (to == null || to.length == 0) {
            to = new Destination[]{d};
        }
        else {
            Destination newTo[] = new Destination[to.length + 1];
            System.arraycopy(to, 0, newTo, 0, to.length);
            newTo[to.length] = d;
            to=newTo;
        }
  }
  
  /**
   *  Returns the recipients  of this message as an array of 
   *  <code>Destination</code> objects.
   */
  public Destination [] getTo() {
    // Returns the internal array itself, not a copy.
    return to;
  }

  /**
   * Get message body (closed format depends on contentType).
   */
  public Object getBody() {
    return body;
  }
  
  /** set the message body */
  public void setBody (Object b) {
    body = b;
  }

  /**
   * Set body as text
   */
  public void setText (String s) {
    // Extended types write into the existing body container, so the body must already hold the
    // matching structure. A malformed URL leaves the body unchanged.
    String type = getContentType();
    if (type.equals("net/htmlex")) {
        Hashtable ht = (Hashtable) getBody();

        ht.put(ID_BODY, s);
    }
    else if (type.equals("net/url")) {
        try {
            body = new URL(s);
        }
        catch(MalformedURLException  e) {
            // WARNING, need to add a flag here;
        }
    }
    else if (type.equals("net/urlex")) {
        Hashtable ht = (Hashtable) getBody();
        
        try {
            ht.put(ID_BODY, new URL(s));
        }
        catch(MalformedURLException  e) {
        
        }
    }
    else if (type.equals("net/chatex") || type.equals("net/invite")){
        Object [] o = (Object []) getBody();
        o[0] = s;
    }
    else {
        body = s;
    }
  }

  /**
   *  Returns the currently defined <i>Content-Type</i> field for this
   *  message.
   *
   *  @return    the <i>Content-Type</i> value.
   */
  public String getContentType() {
    return contentType;
  }
  /**
   * set the content type.
   */
  public void setContentType(String propValue) {
      contentType = propValue;
  }

  /**
   * Get the message creation date.
   */
  public Date getCreationDate() {
      return creationDate;
  }
  /**
   * set the message creation date
   */
  public void setCreationDate(Date propValue) {
      creationDate = propValue;
  }

  /**
   * get the message expiration data
   */
  public Date getExpireDate() {
      return expireDate;
  }
  /**
   * set the message expiration date
   */
  public void setExpireDate(Date propValue) {
      expireDate = propValue;
  }

  /**
   * get the day the message will be sent.
   */
  public Date getFutureSendDate() {
      return futureSendDate;
  }
  /**
   * set the data a which a message will be sent
   */
  public void setFutureSendDate(Date propValue) {
      futureSendDate = propValue;
  }

  /**
   * get the message id
   */
  public String getMsgid() {
    return msgid;
  }
    
  /**
   * set the message id
   */
  public void setMsgid(String propValue) {
      msgid = propValue;
  }

  /**
   *  Returns a string representation of this message. The string 
   *  is computed from the contentType and eventual document 
   *  referenced by this message if relevant.
   */
  public String toString() {
    return toString(this);
  }

  /**
   * Return a  string representation of this message. The string 
   * is computed from the contentType and eventual document 
   * referenced by this message if relevant.
   * Warning: no localized.
   */
  static final public String toString (Message m){
    // A body whose class does not match the content type throws ClassCastException.
    if (m == null) return null;
    String type = m.getContentType();
    if (type.equals("net/html"))
      return (String)m.getBody();
    else if (type.equals("net/htmlex")) {
      Hashtable ht = (Hashtable) m.getBody();

      return (String) ht.get(ID_BODY);
    }
    else if (type.equals("net/text"))
      return (String)m.getBody();
    else if (type.equals("net/url")) {
      return ((URL)m.getBody()).toString();
    }
    else if (type.equals("net/urlex")) {
      Hashtable ht = (Hashtable) m.getBody();
      return ((URL)ht.get(ID_BODY)).toString();
    }
    else if (type.equals("net/reply")) 
      return "Reply: "+ (String)m.getBody();
    else if (type.equals("net/chat")) 
      return (String)m.getBody();
    else if (type.equals("net/chatex")) {
      Object [] o = (Object []) m.getBody();
      return (String) o[0];
    }
    else if (type.equals("net/typing")) {
        return "Typing";
    }
    else if (type.equals("net/typing_off")) {
        return "Typing-Off";
    }
    else if (type.equals("net/wb")) {
        return "WhiteBoard";
    }
    else if (type.equals("net/wb")) {
        return "WhiteBoard Invite";
    }
    else if (type.equals("net/invite")) {
        Object [] o = (Object []) m.getBody();
        return (String) o[0];
    }
    else if (type.equals("net/poll")) {
        // For example, subject "Lunch" with options "A" and "B" gives "Poll: Lunch\nA\nB\n".
        StringBuffer buf = new StringBuffer("Poll: ").
            append(m.getSubject());
        Hashtable ht = (Hashtable) m.getBody();
        Vector list = (Vector) ht.get(ID_BODY);
        for (int n=0; n < list.size(); n++) {
            buf.append( "\n");
            buf.append( (String) list.elementAt(n));
        }
        buf.append( "\n");
        return buf.toString();
    }
    else if (type.equals("net/pollreply")) {
        return "Poll reply: "+ (String)m.getBody();
        
    }
    else 
     return m.getBody().toString();
  }
  /**
   * Get message attachement if applicable
   */
  public Map getAttachments() {
    return getAttachments(this);  
  }

  /**
   * Get the message attachments as a Map. Each entry in this map is
   * a String -> byte [] pair with the String being the file name.
   */
  static public Map getAttachments(Message m) {
      // For net/htmlex and net/urlex this returns the live FILES table. For net/chatex and
      // net/invite it returns a new single-entry map, and only when the array has at least four
      // slots and both name and bytes are set.
      String  type = m.getContentType();  
      
      if (type.equals("net/htmlex") || type.equals("net/urlex")) {
          Hashtable ht = (Hashtable) m.getBody();
          return (Hashtable) ht.get(ID_FILES);
      }
      else if (type.equals("net/chatex") || type.equals("net/invite")) {
          Object [] o = (Object []) m.getBody();
          if (o.length > 3) {
              if (o[2] == null || o[3] == null)
                 return null;
              
              HashMap hm = new HashMap(3);
              hm.put((String) o[2], o[3]);
              
              return hm;
          }
      }
      return null;
  }
  /**
   * Print attachment names (name only) - test method
   */
  public void printAttachments() {
      if (contentType.equals("net/htmlex") || contentType.equals("net/urlex")) {
          Hashtable ht = (Hashtable) body;
      }
      else if (contentType.equals("net/chatex") || contentType.equals("net/invite")) {
          Object [] o = (Object []) body;
          if (o.length > 2) {
              if (o[2] != null)
                 System.out.println((String) o[2]);
          }
      }
  }
  /**
   * Add an attachment
   */
  public void addAttachment(String filename, byte [] b) {
      // Extended HTML and URL bodies need an existing FILES table, where an equal name replaces
      // the old bytes. Chat and invite bodies hold a single attachment, which is overwritten.
      // Arrays shorter than four slots are ignored.
      if (contentType.equals("net/htmlex") || contentType.equals("net/urlex")) {
          Hashtable ht = (Hashtable) body;
          Hashtable attachments = (Hashtable) ht.get(ID_FILES);
              attachments.put(filename, b);
      }
      else if (contentType.equals("net/chatex") || contentType.equals("net/invite")) {
          Object [] o = (Object []) body;
          if (o.length > 3) {
              o[2] = filename;
              o[3] = b;
          }
      }
  }
  /**
   * Rename an attachment
   */
  public void renameAttachment(String oldName, String newName) {
      if (contentType.equals("net/htmlex") || contentType.equals("net/urlex")) {
          Hashtable ht = (Hashtable) body;
          Hashtable attachments = (Hashtable) ht.get(ID_FILES);
          // An unknown old name leaves the table unchanged.
          Object o = attachments.remove(oldName);
          if (o != null)
              attachments.put(newName, o);
      }
      else if (contentType.equals("net/chatex") || contentType.equals("net/invite")) {
          Object [] o = (Object []) body;
          if (o.length > 2) {
              o[2] = newName;
          }
      }
  }

  /**
   * Remove an attachment
   */
  public void removeAttachment(String filename) {
      if (contentType.equals("net/htmlex") || contentType.equals("net/urlex")) {
          Hashtable ht = (Hashtable) body;
          Hashtable attachments = (Hashtable) ht.get(ID_FILES);
          attachments.remove(filename);
      }
      else if (contentType.equals("net/chatex")) {
          // A chat message loses its whole array and becomes plain net/chat carrying only the
          // text. The filename is not consulted for chat or invite bodies.
          contentType = "net/chat";
          Object [] o = (Object []) body;
          body = o[0];
      }
      else if (contentType.equals("net/invite")) {
          Object [] o = (Object []) body;
          if (o.length > 3) {
              o[2] = null;
              o[3] = null;
          }
      }
  }
   
  /**
  * Set message locale. The locale is used as the lang tag.
  */
  public void setLocale (Locale locale) {
    lang = locale.toString();
  }

  /**
  * Get the message language.
  */
  public String getLangTag () {
    return lang;
  }
  
}
