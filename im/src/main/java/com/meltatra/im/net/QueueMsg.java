package com.meltatra.im.net;

/**
 * QueueMsg is the class for messages sent to a iIMQueue.
 * To send a message to a queue, the client must first
 * setup a QueueConnection to the iIMQueue and post a
 * QueueMsg to that QueueConnection.
 */
public class QueueMsg extends Message {
    /**
     * Fixed so that serialized forms stay compatible.
     */
    static final long serialVersionUID = -5399056880962202836L;
    
        
    /**
     * Returns false unless it has been set.
     */
    public boolean isReplyAllowed( ) {
        return replyAllowed;
    }
    public void setReplyAllowed(boolean b) {
        replyAllowed = b;
    }
    public boolean isAlert( ) {
        return alert;
    }
    
    public void setAlert(boolean propValue) {
	    alert = propValue;	
    }
    
    public String getCorrelationMsgId( ) {
        return correlationMsgId;
    }
    
    public void setCorrelationMsgId(String msgid) {
        correlationMsgId = msgid;
    }
    
    /**
     * Rate in milliseconds; it defaults to 0.
     */
    public void setRefreshRate(long msecs) {
        refreshRate = msecs;
    }
    
    public long getRefreshRate() {
        return refreshRate;
    }
    
    protected long refreshRate;
    protected boolean alert = false;
    protected boolean replyAllowed = false;
    protected String correlationMsgId = null;
    

    protected boolean archive = false;

    public void setArchive(boolean b) { 
        archive = b;
    }
    
    public boolean archiveEnabled() {
        return archive;
    }
}
