package com.meltatra.im.net;

import java.util.EventListener;

/**
 * The listener interface for receiving message status using the sendMessage() methods of the Connection object.
 */
public interface MsgStatusListener extends EventListener {
    
  /**
   * This method is called when the status of a sent message changes
   * @param ev the message status event object 
   */
  void msgStatusChange(MessageStatusEvent ev);
}
