/*
 * Base for named message endpoints whose UID comes from subclasses; name and location form the
 * name@location form. Equality and hashing both use only the UID, so objects with the same UID
 * behave as the same map key. A property map is created on first write or first getProperties, and
 * its accessors lock on the object.
 */
package com.meltatra.im.net;

import com.meltatra.im.util.StringUtility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class Destination implements Serializable
{
  static final long serialVersionUID = 882997869721079849L;
  protected String _name;
  protected String _location;
  protected String _mailaddr;
  /**
   * New destinations start at the MANAGE access level, and no code here lowers it.
   */
  protected int    _access  = DestinationAccessControlList.MANAGE;
  protected HashMap _props   = null; // remote user properties for users on the "other" side

  public Destination( String name, String location )
  {
    _name     = name;
    _location = location;
  }

  public Destination( String address )
  {
    // Splits an address into its domain as location and its local part as name, both via
    // StringUtility.
    _location = StringUtility.getDomainFromAddress( address, "" );
    _name     = StringUtility.getLocalPartFromAddress( address );
  }

  public Destination( String name, String location, String mailaddr )
  {
    _name     = name;
    _location = location;
    _mailaddr = mailaddr;
  }

  public String getMailaddr()
  {
    return _mailaddr;
  }

  public String getName()
  {
    return _name;
  }

  public String getLocation()
  {
    return _location;
  }

  public abstract String getUID();

  public String getFQName()
  {
    return _name + "@" + _location;
  }

  public String toString()
  {
    return getUID();
  }

  public int getAccessLevel()
  {
    return _access;
  }

  //
  // API for saving properties about to and from users in on the client side.
  //
  public synchronized String getProperty( String attribute )
  {
    if ( _props != null )
      return (String)_props.get( attribute );
    return null;
  }

  public synchronized void setProperty( String attribute, String value )
  {
    if ( _props == null )
      _props = new HashMap();
    _props.put( attribute, value );
  }

  public synchronized Map getProperties()
  {
    // Creates the map if it is absent and returns the map itself, so callers change the stored
    // properties directly, outside the lock.
    if ( _props == null )
      _props = new HashMap();
    return _props;
  }
  
  public boolean equals( Object other )
  {
  	try
  	{
      // A null or non-Destination argument makes the call or the cast throw; that exception is
      // caught and reported as not equal.
      Destination otherDestination = (Destination)other;
      return getUID().equals( otherDestination.getUID() );
  	}
  	catch ( Exception e)
  	{
  		return false;
  	} 
  }

  public int hashCode()
  {
    return getUID().hashCode();
  }
}
