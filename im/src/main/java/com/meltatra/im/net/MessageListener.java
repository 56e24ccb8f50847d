package com.meltatra.im.net;

import java.util.EventListener;

/**
 * The listener interface for receiving message events (message reception or deletion).
 * @see MessageEvent
 */
public interface MessageListener extends EventListener {
        
  /**
   * This method is called when a new message is received
   * @param ev the message event object. 
   * @see MessageEvent
   */
  void messageAdded(MessageEvent ev);
  
  /**
   * This method is called when a message is deleted.
   * @param ev the message event object
   * @see MessageEvent
   */
  void messageDeleted(MessageEvent ev);
}
