package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.iIMQueue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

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
        url = "tcp://127.0.0.1:" + NMSTest.freePort();
        broker = broker();
        JMSManager.RETRY_PERIOD = 200;
        nms = startServer("iim_server.jms.brokerurl=" + url + "\niim_server.calendar.topic1=calendar.alarms\n");
    }

    @AfterAll
    static void end() throws Exception {
        nms.stop();
        broker.stop();
    }

    /**
     * Starts NMS over a temporary copy of the sample configuration with free
     * ports and the extra settings appended.
     */
    static NMS startServer(String settings) throws Exception {
        File dir = Files.createTempDirectory("iim").toFile();
        NMSTest.copy(new File("config"), dir);
        NMSTest.port = NMSTest.freePort();
        FileWriter w = new FileWriter(new File(dir, "iim.conf"), true);
        w.write("\niim_server.port=" + NMSTest.port + "\niim_server.multiplexor.port=" + NMSTest.freePort()
                + "\niim_server.loglevel=FATAL\n" + settings);
        w.close();
        NMS.main(new String[] { "-c", new File(dir, "iim.conf").getPath() });
        assertTrue(NMS.get().isRunning());
        return NMS.get();
    }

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
        NMSTest.Events a = new NMSTest.Events();
        ConnectionFactory alice = NMSTest.client("alice", "alice");
        NMSTest.startQueue(alice, new iIMQueue(alice.login().me), a);

        publish("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n");
        Message m = ((MessageEvent) a.next()).getMsg();
        assertEquals("text/calendar", m.getContentType());
        assertEquals("calendar.alarm.event", m.getSubject());
        assertEquals("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n", m.getBody());

        // the broker goes away and comes back: the server subscribes again
        broker.stop();
        broker.waitUntilStopped();
        broker = broker();
        for (int i = 0; i < 50 && a.queue.isEmpty(); i++) {
            publish("again");
            Thread.sleep(200);
        }
        assertEquals("again", ((MessageEvent) a.next()).getMsg().getBody());
        alice.close();
    }

    static void publish(String text) throws Exception {
        TopicConnection c = new ActiveMQConnectionFactory(url).createTopicConnection();
        TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicPublisher p = s.createPublisher(s.createTopic("calendar.alarms"));
        TextMessage m = s.createTextMessage(text);
        m.setStringProperty("calid", "alice:work");
        p.publish(m);
        c.close();
    }
}
