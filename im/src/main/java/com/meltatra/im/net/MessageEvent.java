package com.meltatra.im.net;

import java.util.EventObject;

/**
 * This event is passed to a message listener when a message is received or
 * deleted.
 */
public class MessageEvent extends EventObject{
    /**
     * Kept separately so that events built from a message id alone still carry an id while m is
     * null.
     */
    String id;
    Message m;
    CommandData cd;
    
    /**
     * Creates a new MessageEvent.
     * @param source the message source
     * @param m the message object
     * @param cd the command that carries the message.
     */
    public MessageEvent(Connection source, Message m, CommandData cd) {
        super(source);
        this.m=m;
        this.cd=cd;
        // m must not be null here.
        id=m.getMsgid();
    }
    /**
     * Creates a new MessageEvent.
     * @param source the message source
     * @param cd the command that carries the message.
     * @param msgid the message id
     */
    public MessageEvent(Connection source, String msgid, CommandData cd) {
        super(source);
        m=null;
        this.cd=cd;
        id=msgid;
    }
    
    /** 
     * @return the source connection
     */
    public Connection getConnection() {
        // Both constructors take a Connection as the source.
        return (Connection)source;
    }
    
    /** 
     * @return the message object. The message object is null if the event was created from a message id only.
     */
    public Message getMsg() {
      return m;
    }
    
    /** 
     * @return the message msg.id
     */
    public String getMsgId() {
        return id;
    }
    
    /**
     * @return the command (raw message) that carries the message
     */
    public CommandData getSourceMessage() {
        return cd;
    }
}
