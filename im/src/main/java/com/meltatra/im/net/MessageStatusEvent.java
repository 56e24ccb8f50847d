package com.meltatra.im.net;

import java.util.EventObject;

/**
 * This event class is passed to MsgStatusListener.msgStatusChange().
 * It is returned when a message had to be acknowledged as perceived or 
 * read by the final user.
 * This class can also return errors due to a wrong message.
 */
public class MessageStatusEvent extends EventObject {
    
    /**
     * Message has been sent successfuly.
     */
    public static final int MSGSENT = 0;
    /**
     * Message has been read.
     */
    public static final int MSGREAD = 1;
    /**
     * Message has been sent successfuly but the user is away.
     */
    public static final int MSGSENTBUTAWAY = 2;
    /**
     * Message has not been delivered since the target is not seen online.
     */
    public static final int MSGNOTONLINE = -1;
    /**
     * Message has not been delivered since the channel does not exist.
     */
    public static final int MSGNOUSER = -2;
    /**
     * Target do not wants to receive message from this sender.
     */
    public static final int MSGACCESSDENIED = -3;
    /**
     * Message has been sent to a wireless device.
     */
    public static final int MSGOFFLINEBUTFORWARDED = -4;
    /**
     * Message has been replied.
     */
    public static final int MSGREPLIED  = 3;
    
    /**
     * Non-negative codes report delivery, reading or a reply. Negative codes report no online
     * delivery; -4 still means the message was forwarded.
     */
    int status;
    String descr;
    String msgid;
    Destination d;
    CommandData cd;

    /**
     * Constructor to be called with the following parameters:
     * @param d  Target to which the message was sent
     * @param ret Status code for the operation
     * @param descr This optional parameter can contain a description
     * @param msgid Message ID of the message to which this event corresponds
     * @param cd Raw command data as the source of this object 
     */
    public MessageStatusEvent(Destination d, Integer ret, String descr, String msgid, CommandData cd){
        // The destination becomes the event source, so it must not be null.
        super(d);
        // ret is unboxed and must not be null.
        this.status = ret;
        this.descr = descr;
        this.msgid = msgid;
        this.cd=cd;
    }
    
    /**
     * Get the Message recipient for this event
     */
    public Destination getDestination(){
        // The source is always the destination passed to the constructor.
        return (Destination) source;
    }
    
    /**
     * Get the Status code of this event
     */
    public int getStatus(){
        return status;
    }
    
    /**
     * Get the Description from this event or return null if there is no description
     */
    public String getDescr(){ 
        return descr;
    }
    
    /**
     * Get the Message ID of the message to which this event corresponds
     */
    public String getMsgid(){ 
        return msgid; 
    }
    
    /**
     * Return Command Data 
     */
    public CommandData getSourceMessage(){
        return cd;
    }
}
