/*
 * Carries a user's session setup as public serializable fields: the user, server names, groups,
 * queues, rooms, topics, user settings and a set of privilege flags.
 */
package com.meltatra.im.net;

import java.io.Serializable;
import java.util.Properties;

public class Config implements Serializable
{
  static final long serialVersionUID = -201015359626755922L;
  public iIMUser            me;
  public String             server;
  public String[]           servers;
  public String             absHost;
  public int                aclStore;
  public int                propStore;
  public iIMGroup[]        groups;
  public iIMQueue[]         queues;
  public Room[]             rooms;
  public Topic[]            topics;
  public Properties         userSettings;
  
  // Privileges
  public boolean adminPriv;
  public boolean topicAddDelPriv;
  public boolean sendAlertsPriv;
  public boolean roomsAddDelPriv;
  public boolean saveSettingsPriv;
  public boolean watchPriv;
}
