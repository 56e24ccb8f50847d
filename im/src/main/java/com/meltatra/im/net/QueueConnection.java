/*
 * A Connection bound to one iIMQueue: the constructor fills the inherited factory and destination
 * fields, and getQueue casts that destination back.
 */
package com.meltatra.im.net;

public class QueueConnection extends Connection {
    
    public QueueConnection(ConnectionFactory connectionFactory,  iIMQueue q) {
        cf =  connectionFactory;        
        destination = q;
    }
    
    public iIMQueue getQueue() {
        return (iIMQueue) destination;
    }

    public String toString() {
        return super.toString() + " iIMQueue Connection for " + destination.getName();
    }
}
