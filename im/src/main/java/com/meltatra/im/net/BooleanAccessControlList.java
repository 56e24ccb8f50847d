/*
 * Holds users and groups plus a default that sets what a match means: with default false a match
 * grants access, and with default true it denies access. Users match by equals, groups by UID, and
 * when a realm is given any listed group the principal belongs to also matches. add and remove
 * match without a realm, so the same user or group is never stored twice.
 */
package com.meltatra.im.net;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class BooleanAccessControlList implements Serializable
{
  static final long serialVersionUID = 3261206131224344600L;
  private Vector v = new Vector();
  private boolean defaultAccess = false;

  public void setDefault( boolean b )
  {
    defaultAccess = b;
  }
  
  public boolean getDefault()
  {
    return defaultAccess;
  }
  
  public Enumeration entries()
  {
    return v.elements();
  }

  public iIMPrincipal findEntry( iIMPrincipal p )
  {
    return findEntry( p, null );
  }
  
  public iIMPrincipal findEntry( iIMPrincipal p, iIMRealm realm )
  {
    Enumeration e = v.elements();
    while ( e.hasMoreElements() )
    {
      iIMPrincipal t = (iIMPrincipal) e.nextElement();
      if (p instanceof iIMUser && t instanceof iIMUser && p.equals( t ) )
        return t;
      if (p instanceof iIMGroup && t instanceof iIMGroup && p.getUID().equals( t.getUID() ) )
        return t;
      if ( realm != null && t instanceof iIMGroup && realm.isMemberOfGroup( p, (iIMGroup)t ) )
        return t;
    }
    return null;
  }

  public void add( iIMPrincipal p )
  {
    iIMPrincipal t = findEntry( p );
    if ( t == null )
      v.addElement( p );
  }
 
  public void remove( iIMPrincipal p )
  {
    iIMPrincipal t = findEntry( p );
    if ( t != null )
      v.removeElement( t );
  }
  
  public void removeAll()
  {
    v.removeAllElements();
  }
  
  public boolean getAccess( iIMPrincipal p, iIMRealm realm )
  {
    if ( defaultAccess )
      return findEntry( p, realm ) == null ;
    return findEntry( p, realm ) != null;
  }
}
