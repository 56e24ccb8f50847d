package com.meltatra.im.server;

import java.util.Vector;

/**
 * Calendar reminders: one CalendarMessageListener per configured topic
 * (iim_server.calendar.topicN, with its parameters in
 * iim_server.calendar.topicN.param), subscribed through the JMSManager.
 * When the connection closes, a thread subscribes them again every
 * JMSManager.RETRY_PERIOD until the broker answers.
 */
class JMSCalendarMessageListener {

    static final String TOPIC = "iim_server.calendar.topic";

    static final String DEFAULT_PARAM = "originator=calendar_server&eventtype=calendar.alarm";

    private JMSManager jms;

    private Vector topics = new Vector();

    private Vector listeners = new Vector();

    private Vector subscribers = new Vector();

    private boolean closed;

    JMSCalendarMessageListener(JMSManager jms) {
        this.jms = jms;
        ServerConfig sc = ServerConfig.getServerConfig();
        // Every key under the prefix ending in ".param" holds parameters. Every other key names a
        // topic, and its parameters default to DEFAULT_PARAM.
        String[] keys = sc.getSettingKeys(TOPIC);
        for (int i = 0; i < keys.length; i++) {
            if (!keys[i].endsWith(".param")) {
                String topic = sc.getSetting(keys[i]);
                // topics and listeners grow together, so subscribe() can pair each topic with its
                // listener by index.
                topics.addElement(topic);
                listeners.addElement(new CalendarMessageListener(this, topic,
                        sc.getSetting(keys[i] + ".param", DEFAULT_PARAM)));
            }
        }
    }

    /**
     * Subscribes now, or keeps trying in the background when the broker
     * cannot be reached.
     */
    void start() {
        if (!subscribe()) {
            retry();
        }
    }

    private synchronized boolean subscribe() {
        if (closed) {
            // Returning true once closed ends the retry loop without subscribing.
            return true;
        }
        try {
            for (int i = 0; i < topics.size(); i++) {
                subscribers.addElement(jms.subscribe((String) topics.elementAt(i),
                        (CalendarMessageListener) listeners.elementAt(i)));
            }
            return true;
        } catch (Exception e) {
            Log.out.warning("Calendar reminders: cannot subscribe: " + e.toString());
            // The subscribers made before the failure are closed, so the next attempt starts empty
            // and no topic is subscribed twice.
            unsubscribe();
            return false;
        }
    }

    private synchronized void unsubscribe() {
        for (int i = 0; i < subscribers.size(); i++) {
            ((JMSSubscriber) subscribers.elementAt(i)).close();
        }
        subscribers.removeAllElements();
    }

    private void retry() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The thread sleeps before each attempt. An interrupt only shortens the wait.
                do {
                    try {
                        Thread.sleep(JMSManager.RETRY_PERIOD);
                    } catch (InterruptedException e) {
                    }
                } while (!subscribe());
            }
        }, "JMS calendar reconnect");
        // Daemon, so a thread still retrying does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * The connection closed: drop the subscribers and subscribe again.
     */
    void connectionClosed() {
        unsubscribe();
        // No reconnect is started after close(). subscribe() also checks the flag under the lock
        // in case close() comes later.
        if (!closed) {
            retry();
        }
    }

    synchronized void close() {
        // The flag is set under the same lock as subscribe(), so no retry can subscribe after
        // close() returns.
        closed = true;
        unsubscribe();
    }
}
