/*
 * A Connection bound to one Topic; the constructor fills the inherited factory and destination
 * fields, and getTopic casts that destination back.
 */
package com.meltatra.im.net;

/**
 * A TopicConnection represents a connection to a Topic
 */
public class TopicConnection extends Connection {

    public TopicConnection(ConnectionFactory connectionFactory, Topic topic) {
        cf = connectionFactory;        
        destination = topic;
    }
    
    public Topic getTopic() {
        return (Topic) destination;
    }
    
    public String toString() {
        return "Topic Connection for " + destination.getName();
    }    
}
