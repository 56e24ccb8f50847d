/*
 * Reports a connection condition to listeners. The source is a text message, the type is a code
 * such as NETWORK_ERROR or SERVER_CLOSED, and the related command can be read back.
 */
package com.meltatra.im.net;

import java.util.EventObject;

public class ConnectionEvent extends EventObject {
  public static int NETWORK_ERROR = 1;
  public static int SERVER_CLOSED = 2;
  private int       type;
  CommandData       cd;

  public ConnectionEvent(String text, int type, CommandData cd ) {
    super(text);
    this.type = type;
    this.cd   = cd;
  }

  public CommandData getSourceMessage()
  {
    return cd;
  }

  public int getType() {
    return type;
  }
}
