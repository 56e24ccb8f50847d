/*
 * Base for a connection bound to one destination. It relays message-added and message-deleted
 * notifications to registered listeners, and asks the ConnectionFactory to start or stop it.
 * Listener registration is synchronized and ignores duplicates.
 */
package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;

import java.util.Enumeration;
import java.util.Vector;

public abstract class Connection
{
  protected Vector changeListeners = new Vector( 2 );
  protected Destination destination;
  protected ConnectionFactory cf;
  private int startCnt;
  private boolean isStarted = false;

  void addMessage( Message m, CommandData cd )
  {
    fireMessageAdded( m, cd );
  }

  void delMessage( String msgid, CommandData cd )
  {
    fireMessageDeleted( msgid, cd );
  }

  public String getName()
  {
    return destination.getName();
  }
  
  public Destination getDestination()
  {
    return destination;
  }

  public void start()  throws CollaborationException
  {
    start( null );
  }

  public void start( String note ) throws CollaborationException
  {
    // Every call reaches the factory, even when the connection is already started. isStarted
    // becomes true only after the factory returns without throwing.
    startCnt++;
    cf.start( this, note );
    isStarted = true;
  }

  public void stop() throws CollaborationException
  {
    // A second stop does not reach the factory, because the flag was cleared by the first
    // successful stop.
    if( isStarted )
    {
      cf.stop( this );
      isStarted = false;
    }
  }

  public boolean isStarted()
  {
    return isStarted;
  }


  public synchronized void addChangeListener( MessageListener l )
  {
    if( !changeListeners.contains( l ) )
      changeListeners.addElement( l );
  }
  
  public boolean hasChangeListener()
  {
    return !changeListeners.isEmpty();
  }

  public synchronized void removeChangeListener( MessageListener l )
  {
    changeListeners.removeElement( l );
  }

  public synchronized Enumeration getChangeListeners()
  {
    // Enumerates a copy, so listeners added or removed afterwards do not change what the caller
    // walks.
    Vector copy = (Vector)changeListeners.clone();
    return copy.elements();
  }

  protected void fireMessageAdded( Message m, CommandData cd )
  {
    // No event is built when nobody is listening; otherwise all listeners get the same event, in
    // registration order.
    if (changeListeners.isEmpty())
      return;
    MessageEvent event = new MessageEvent( this, m, cd );
    Enumeration e = changeListeners.elements();
    while( e.hasMoreElements() ) {
      MessageListener listener = (MessageListener) e.nextElement();
      listener.messageAdded( event );
    }
  }

  protected void fireMessageDeleted( String id, CommandData cd )
  {
    if (changeListeners.isEmpty())
      return;
    MessageEvent event = new MessageEvent( this, id, cd );
    Enumeration e = changeListeners.elements();
    while( e.hasMoreElements() ) {
      MessageListener listener = (MessageListener) e.nextElement();
      listener.messageDeleted( event );
    }
  }

  protected boolean archive = false;
  
  public void setArchive( boolean b )
  {
    archive = b;
  }
  
  public boolean isArchiveEnabled()
  {
    return archive;
  }
}
