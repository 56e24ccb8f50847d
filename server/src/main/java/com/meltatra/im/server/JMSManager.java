package com.meltatra.im.server;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.TopicConnection;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Owns the server's JMS connection to the broker (ActiveMQ, at the URL of
 * iim_server.jms.brokerurl), subscribes listeners to its topics and starts
 * the calendar reminders. When the connection fails, the calendar listener
 * is told and subscribes again on a new connection.
 */
class JMSManager implements ExceptionListener {

    static final String BROKER_URL = "iim_server.jms.brokerurl";

    /** Milliseconds between two attempts to reach the broker or subscribe. */
    static long RETRY_PERIOD = 30000;

    private String url;

    private TopicConnection tc;

    private JMSCalendarMessageListener calendar;

    JMSManager(String url) {
        this.url = url;
    }

    void start() {
        calendar = new JMSCalendarMessageListener(this);
        calendar.start();
    }

    /**
     * The started connection, made on first use or after a failure.
     */
    synchronized TopicConnection getConnection() throws JMSException {
        if (tc == null) {
            // The exception listener is set before start() so failures right after connecting are
            // reported. tc is assigned only after start() succeeds, so a failed attempt leaves tc
            // null and the next call tries again.
            TopicConnection c = new ActiveMQConnectionFactory(url).createTopicConnection();
            c.setExceptionListener(this);
            c.start();
            tc = c;
            Log.out.info("JMS connected to " + url);
        }
        return tc;
    }

    /**
     * Subscribes the listener to the topic; the subscriber retries by itself
     * when the topic cannot be subscribed yet.
     */
    JMSSubscriber subscribe(String topic, MessageListener listener) throws Exception {
        // An exception from getConnection() reaches the calendar listener, which then retries the
        // whole subscription.
        JMSSubscriber s = new JMSSubscriber(getConnection(), topic, listener);
        s.start();
        return s;
    }

    /**
     * The connection failed: it is dropped and the calendar listener reconnects.
     */
    public void onException(JMSException e) {
        Log.out.warning("JMS connection to " + url + " failed: " + e.toString());
        // The connection is dropped before the calendar is told, so its resubscription gets a
        // fresh connection from getConnection().
        disconnect();
        calendar.connectionClosed();
    }

    private void disconnect() {
        TopicConnection c;
        // The connection is swapped out under the lock but closed outside it, so getConnection()
        // is not blocked while it closes. Close errors are ignored because the connection is
        // discarded anyway.
        synchronized (this) {
            c = tc;
            tc = null;
        }
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    void close() {
        // The calendar is closed first, so its subscribers close on the live connection and its
        // flag stops any reconnect.
        if (calendar != null) {
            calendar.close();
        }
        disconnect();
    }
}
