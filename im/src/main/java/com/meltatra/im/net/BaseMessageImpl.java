/*
 * Wraps a network Message so it can be used as a message whose first part is the message itself
 * and whose further parts come from the message's attachment map. Wire content types named
 * "net/..." are translated into MIME-style types. Headers other than subject and related id live
 * in a property map keyed by lower-cased name. addPart turns a plain body into a multipart form
 * when needed, so later attachments go into the same map that loadParts reads at construction.
 */
package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.MessagePart;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BaseMessageImpl extends MessagePartImpl implements ReadOnlyMessage
{
  /**
   * Header values not held by the Message itself; keys are lower-cased, so lookups ignore case.
   */
  HashMap _props = new HashMap();
  /**
   * Parts in order: this object first, then one MessagePartImpl for each attachment found at
   * construction.
   */
  private ArrayList  _parts  = new ArrayList( 1 );

  /**
   * The inherited message and parent fields are set before loadParts, because the parts it builds
   * are given this object as their owner.
   */
  public BaseMessageImpl( Message m )
  {
    super( m );
    _message = m;
    _parent = this;
    loadParts();
  }

  public BaseMessageImpl()
  {}

  public String getOriginator()
  {
    return _message.getFrom().getUID();
  }

  public String getMessageId()
  {
    return _message.getMsgid();
  }

  public Date getExpirationDate()
  {
    return _message.getExpireDate();
  }

  public String getContentType()
  {
    return getContentType( _message );
  }

  /** Convert NetMsg contentype to our own type */
  protected static String getContentType( Message m )
  {
    // Types not listed pass through unchanged. For example "net/chatex" maps to "text/html", and
    // "net/pollreply" maps to "application/x-iim-poll-reply".
    String netContentType = m.getContentType();
    if ( netContentType.equals( "net/text" ) )     return "text/plain";
    if ( netContentType.equals( "net/html" ) )     return "text/html";
    if ( netContentType.equals( "net/chat" ) )     return "text/html";
    if ( netContentType.equals( "net/chatex" ) )   return "text/html";
    if ( netContentType.equals( "net/invite" ) )   return "text/html";
    if ( netContentType.equals( "net/url" ) )      return "text/url";
    if ( netContentType.equals( "net/urlex" ) )    return "text/url";
    if ( netContentType.equals( "net/htmlex" ) )   return "text/html";
    if ( netContentType.equals( "net/poll" ) )      return "application/x-iim-poll";
    if ( netContentType.equals( "net/pollreply" ) ) return "application/x-iim-poll-reply";
    return netContentType;
  }
  
  public String getHeader( String header )
  {
    // The subject is read from the Message, and the related message id is read only from a
    // QueueMsg. Any other name falls back to the property map and yields null if it was never set.
    if (header.equalsIgnoreCase( "subject" ))
      return _message.getSubject();
    if (_message instanceof QueueMsg && header.equalsIgnoreCase( "related-message-id" ))
      return ((QueueMsg)_message).getCorrelationMsgId();
    return (String) _props.get( header.toLowerCase() );
  }

  public void setHeader( String header, String value )
  {
    // A subject is written to the Message and also kept in the map, so both sources agree.
    if (header.equalsIgnoreCase( "subject" ))
      _message.setSubject( value );
    _props.put( header.toLowerCase(), value );
  }

  public String[] getRecipients() throws CollaborationException
  {
    // Each recipient is given as its name@location form; an empty recipient array gives an empty
    // result.
    Destination dest[]  = _message.getTo();
    String      result[] = new String[ dest.length ];
    for (int i =0; i < dest.length; i++ )
      result[i] = dest[i].getFQName();
    return result;
  }

  private void loadParts()
  {
    // We add ourself as the first part.
    _parts.add( this );
    
    // A null map means there are no attachments, leaving only the top-level part. Each filename
    // key becomes a part holding that key's byte array.
    Map attachments = _message.getAttachments();
    if ( attachments != null )
    {
      Iterator i = attachments.keySet().iterator();
      while ( i.hasNext() )
      {
        String filename = (String) i.next();
        byte[] content  = (byte[]) attachments.get( filename );
        _parts.add( new MessagePartImpl( this, _message, filename, content ) );
      }
    }
  }
  
  public MessagePart[] getParts()
  {
    // Copies into a fresh array, so callers may change the array without touching the part list.
    MessagePart[] parts = new MessagePart[_parts.size()];
    int           n     = 0;
    Iterator i     = _parts.iterator();
    while ( i.hasNext() )
      parts[n++] = (MessagePart) i.next();
    return parts;
  }

  public List getPartsAsList()
  {
    // Returns the internal list itself, so changes made through it alter what getParts reports.
    return _parts;
  }
  
  public ReadOnlyMessagePart[] getReadOnlyParts()
  {
    return getParts();
  }
  
  public void addPart( MessagePart part ) throws CollaborationException
  {
    String contentType = _message.getContentType();
    
    // Do nothing if this is the top level body part.
    if ( part == this )
      return;
    
    // This is not the top level body. Make sure top level is
    // multipart-like and does not currently contain another
    // part that is not a multipart-like part.
    Map attachments = _message.getAttachments();
    // With no attachment map yet, the body is reshaped to hold one under "FILES". The "ex" types
    // already hold such a table, and html and url bodies are moved under "BODY". Chat is handled
    // separately. Any other type raises CollaborationException.
    if ( attachments == null )
    {
      Hashtable ht;
      if ( contentType.equals( "net/htmlex" ) || contentType.equals( "net/urlex" ) || contentType.equals( "net/chatex" )  )
        ht = (Hashtable) _message.getBody();
      else
      if ( contentType.equals( "net/html" ) )
      {
        // upgrade message content to multipart
        _message.setContentType( "net/htmlex" );
        ht = new Hashtable( 3 );
        ht.put( "BODY", _sContent );
      }
      else
      if ( contentType.equals( "net/chat" ) )
      {
        // upgrade message content to multipart: text, -, file name, file bytes
        _message.setContentType( "net/chatex" );
        // The method returns here, so for chat the attachment is stored in the body array and not
        // in a map. The part must be a MessagePartImpl, since its bytes are read through a cast.
        _message.setBody( new Object[] { _sContent, null, part.getContentName(), ((MessagePartImpl)part).getBytes() } );
        return;
      }
      else
      if ( contentType.equals( "net/url" ) )
      {
        // upgrade message content to multipart
        _message.setContentType( "net/urlex" );
        ht = new Hashtable( 3 );
        ht.put( "BODY", _message.getBody() );
      }
      else
        throw new CollaborationException( "Cannot add part to message of content-tupe " + contentType );
      
      attachments = new Hashtable( 3 );
      ht.put( "FILES", attachments );
      _message.setBody( ht );
    }
    // Keyed by the part's content name, so a second part with the same name replaces the earlier
    // bytes.
    attachments.put( part.getContentName(), ((MessagePartImpl)part).getBytes() );
  }

  public void removePart( MessagePart part ) throws CollaborationException
  {
    // Only parts reported as application/octet-stream are removed, matched by content name in the
    // attachment map. Other parts, and messages without attachments, are left unchanged.
    if ( part.getContentType().equalsIgnoreCase( "application/octet-stream" ) )
    {
      Map attachments = _message.getAttachments();
      if ( attachments != null )
        attachments.remove( part.getContentName() );
    }
  }
}
