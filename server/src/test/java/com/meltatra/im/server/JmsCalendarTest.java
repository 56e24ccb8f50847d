/*
 * Starts an embedded ActiveMQ broker without persistence on a free loopback port, and an NMS whose
 * JMS settings point at that broker and at the calendar.alarms topic. The test logs alice in,
 * publishes an iCalendar text and expects it as her alert. It then stops the broker, starts a new
 * one on the same url, and republishes until the server has subscribed again and delivers. Both
 * the server and the broker are stopped after the class.
 */
package com.meltatra.im.server;

import static com.meltatra.im.server.ServerFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.iIMQueue;


import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calendar reminders: a calendar alarm published on the configured JMS topic
 * of an embedded ActiveMQ broker reaches the online user as a text/calendar
 * alert, also after the broker went away and came back.
 */
public class JmsCalendarTest {

    static BrokerService broker;

    static String url;

    static NMS nms;

    @BeforeAll
    static void start() throws Exception {
        url = "tcp://127.0.0.1:" + freePort();
        broker = broker();
        // Set before the server starts, so the short retry period is in effect when the server
        // reconnects after the broker restart below.
        JMSManager.RETRY_PERIOD = 200;
        nms = startServer("iim_server.jms.brokerurl=" + url + "\niim_server.calendar.topic1=calendar.alarms\n");
    }

    @AfterAll
    static void end() throws Exception {
        nms.stop();
        broker.stop();
    }

    /**
     * Uses the same url each time, so a restarted broker is found where the server looks. Without
     * persistence, nothing published before a stop survives it.
     */
    static BrokerService broker() throws Exception {
        BrokerService b = new BrokerService();
        b.setPersistent(false);
        b.setUseJmx(false);
        b.addConnector(url);
        b.start();
        return b;
    }

    @Test
    public void alarmReachesTheOnlineUser() throws Exception {
        Events a = new Events();
        ConnectionFactory alice = client("alice", "alice");
        join(alice, new iIMQueue(alice.login().me), a);

        // publish sets calid to alice:work on every message it sends.
        publish("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n");
        Message m = ((MessageEvent) a.next()).getMsg();
        assertEquals("text/calendar", m.getContentType());
        assertEquals("calendar.alarm.event", m.getSubject());
        assertEquals("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n", m.getBody());

        // the broker goes away and comes back: the server subscribes again
        broker.stop();
        broker.waitUntilStopped();
        broker = broker();
        // Messages published before the server has subscribed again are not delivered to it. The
        // loop therefore republishes every 200 ms, up to 50 times, until an event is waiting on
        // alice's queue.
        for (int i = 0; i < 50 && a.queue.isEmpty(); i++) {
            publish("again");
            Thread.sleep(200);
        }
        assertEquals("again", ((MessageEvent) a.next()).getMsg().getBody());
        alice.close();
    }

    static void publish(String text) throws Exception {
        // Opens a fresh connection for each message; closing the connection also closes its
        // session and publisher.
        TopicConnection c = new ActiveMQConnectionFactory(url).createTopicConnection();
        TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicPublisher p = s.createPublisher(s.createTopic("calendar.alarms"));
        TextMessage m = s.createTextMessage(text);
        m.setStringProperty("calid", "alice:work");
        p.publish(m);
        c.close();
    }
}
