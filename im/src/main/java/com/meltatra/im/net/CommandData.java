package com.meltatra.im.net;

import java.io.Serializable;

/**
 * CommandData is the datagram that is sent between nodes. It includes
 * the source of the packet, the command, and any addition arguments
 * that belong to the command.
 */
public class CommandData implements Serializable
{
  static final long serialVersionUID = -7843787023855129735L;
  public iIMUser user;
  public int     command;
  /**
   * How these arguments are read depends on the command value.
   */
  public Object[] args;
}
