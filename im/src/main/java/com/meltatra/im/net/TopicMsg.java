package com.meltatra.im.net;

/**
 * TopicMsg is the class for messages sent to a Topic.
 * To send a message to a Topic, the client must first
 * setup a TopicConnection to the Topic and post a
 * TopicMsg to that TopicConnection.
 */
public class TopicMsg extends Message {
    /**
     * Fixed so that serialized forms stay compatible.
     */
    static final long serialVersionUID = 1068621885187659154L;
    
    public boolean isReplyAllowed( ) {
        return replyAllowed;
    }
    public void setReplyAllowed(boolean b) {
        replyAllowed = b;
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
    
    protected boolean replyAllowed = false;
    protected long refreshRate;
}
