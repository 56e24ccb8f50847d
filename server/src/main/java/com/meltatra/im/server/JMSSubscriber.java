/*
 * Keeps one JMS topic subscription on a TopicConnection supplied by the caller and hands incoming
 * messages to the given listener. start opens a non-transacted, auto-acknowledge session, topic
 * and subscriber. If that fails, a background RetryLater thread tries again every
 * JMSManager.RETRY_PERIOD until it succeeds or close sets _shutdown. close waits for that thread,
 * then closes the subscriber and the session but leaves the shared connection open.
 */
package com.meltatra.im.server;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

class JMSSubscriber {
	Topic _topic = null;
	TopicConnection _tc = null;
	TopicSession _topicSession = null;
	TopicSubscriber  _ts = null;
	MessageListener _listener = null;
	Thread _retryThread = null;
	String _originator = null;
	String _key = null;
	String _type = null;
	String _sTopic = null;
	/**
	 * Volatile so the retry thread sees the value that close writes from another thread.
	 */
	volatile boolean _shutdown = false;

	public JMSSubscriber(TopicConnection tc, String topic, 
	   MessageListener listener) throws Exception {

		_listener = listener;
		_tc = tc;
		_sTopic = topic;
	}

	private void createTopicSubscriber() throws JMSException {
		_topicSession = _tc.createTopicSession(false, 
						   Session.AUTO_ACKNOWLEDGE);
		_topic = _topicSession.createTopic(_sTopic);
		_ts = _topicSession.createSubscriber(_topic);
	}

	/**
	  * Start using the objects within this subscriber
	  */
	public void start() throws JMSException {
		// Cleared here so a subscriber that was closed can be started again and its retry loop
		// will run.
		_shutdown = false;
		Log.out.info("Starting JMS subscriber " + _sTopic);
		try {
		    createTopicSubscriber();
		    _ts.setMessageListener(_listener);
		} catch (Exception e) {
                    Log.out.printStackTrace(e);
		    Log.out.warning("Failed to start JMS Subscriber");
		    _retryThread = new Thread(new RetryLater());
		    _retryThread.start();
		}
	}

	/**
	  * Stop using the objects within this subscriber and release any
	  * other references to objects
	  */
	public void close()  {
		Log.out.info("Stopping JMS subscriber " + _sTopic);
		_shutdown = true;
		try {
		    // The join returns once the retry loop next checks _shutdown, so close can block for
		    // up to one RETRY_PERIOD sleep.
		    if (_retryThread != null)
			_retryThread.join();
		    if (_ts != null) {
			_ts.close();
			_ts = null;
		    }
		    if (_topicSession != null) {
			_topicSession.close();
			_topicSession = null;
		    }
		} catch (Exception e) {
			Log.out.printStackTrace(e);
		}
	}

	class RetryLater implements Runnable {
	    public void run() {
		while (true) {
		    if (_shutdown)
 			break;
		    try {
			createTopicSubscriber();
			_ts.setMessageListener(_listener);
			// Clearing the reference lets a later close skip the join because no retry is pending.
			_retryThread = null;
			break;
		    } catch (Exception e) {
			try {
			    Thread.sleep(JMSManager.RETRY_PERIOD);
			} catch (Exception e1) {
			}
		    }
		}
	    }
	}
}
