package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.Topic;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;

import java.text.Collator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * TopicManager provides helper functions for topic manipulation
 */
public final class TopicManager extends AppConfig {
    /**
     * Whether alert messages are received
     */
    private static boolean enabled = true;
    
    private static LinkedList topicOrder = new LinkedList(); //List of subscribed topics
    private static Hashtable topicMessages = new Hashtable(10); //Hashtable<String, TopicMessageStore>
    private static Hashtable topicsById = new Hashtable(10); //Hashtable<String, Topic>
    public static String alertsTopicId = "";

    static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.manager.manager");
    public static final String alertsLabel = resources.getString("Alerts");
    public static final String LOCAL_TYPE = "local";

    /**
     * Used for sorting topics
     */
    private static final Collator collator = Collator.getInstance();


    static {
        // Loads nothing while environment is still null; reload() must be called once it is set.
        loadTopics();
    }
    

    /**
     * Re-loads all subscription information
     */
    public final static void reload() {
        // Clears first because insertSorted never checks for duplicates, so reloading onto
        // existing lists would repeat entries.
        clearAll();
        loadTopics();
    }
    
    
    /**
     * Loads all subscription information
     */
    public final static void loadTopics() {
        if (environment == null)
            return;
            
        try {
            // Topics from the environment are both registered and placed in topicOrder, so they
            // count as subscribed.
            addAndOrderTopics(environment.topics);
            
            // Load alerts state
            setAlertsEnabled(PreferenceProperties.isAlertsEnabled(AppState.getUserId()));
        } catch (Exception x) {
            // Any failure is printed, and topics loaded before it stay loaded.
            x.printStackTrace();
        }
    }
    //------------------------------------------------------
    // registration (master list of topics)
    //------------------------------------------------------
    /**
     * Registers topics in a topic array so that manager can look
     * up topics by ID in advance of any subscription events.
     */
    private final static void registerTopics(Topic[] topics) {
        if (topics == null)
            return;
        for (int i = 0; i < topics.length; i += 1)
            registerTopic(topics[i]);
    }
    
    /**
     * Registers, orders and sorts topics
     */
    private final static void addAndOrderTopics(Topic[] topics) {
        if (topics == null)
            return;
        for (int i = 0; i < topics.length; i ++) {
            registerTopic(topics[i]);
            insertSorted(topics[i]);
        }
    }
    
    /**
     * getTopicCount
     * @return the number of registered topics
     */
    public final static int getTopicCount() {
        return topicsById.size();
    }
    
    /**
     * Registers a topic in the topic ID Hashtable
     */
    public final static void registerTopic(Topic topic) {
        putTopic(topic, false);
    }
    
    
    /**
     * Registers an array of topics in the topic ID Table.
     * This will overwrite the Topic reference to use this
     * new one, even if one is already there.
     * @param	topics
     */
    public final static void forceRegisterTopics(Topic[] topics) {
        if (topics == null)
            return;
        for (int i = 0; i < topics.length; i += 1)
            forceRegisterTopic(topics[i]);
    }
    
    
    /**
     * Registers a single topic in the topic ID Table.
     * This will overwrite the Topic reference to use this
     * new one, even if one is already there.
     * @param	topic
     */
    public final static void forceRegisterTopic(Topic topic) {
        if (topic == null)
            return;
            
        putTopic(topic, true);
    }
    
    /**
     * Puts a Topic into the topic list
     * @param	topic
     * @param	force	set true to overwrite any existing
     *					topic with the new one, false to
     *					only set if key does not exist
     */
    public final static void putTopic(Topic topic, boolean force) {
        // topic must be non-null. Without force, an existing entry and its cached messages are
        // kept.
        if (!force && containsTopicId(topic.getUID()))
            return;
        
        
        topicsById.put(topic.getUID(), topic);
        
        // Initialize topic message store
        TopicMessageStore topicMessageStore = new TopicMessageStore();
        // Any registration that gets past the check replaces the message store, so forced
        // registration drops cached messages.
        topicMessages.put(topic.getUID(), topicMessageStore);
    }
    
    /**
     * Robust means to get all topics
     */
    public final static void registerAllTopics() {
        // fetchTopics already registers what it returns, so this second registration is a no-op
        // for topics already present.
        registerTopics(fetchTopics(""));
        
        //fetchTopics returns null if an exception occurs
    } // ()
        /**
     * Unregisters topic ID from the topic ID hashtable
     */
    public final static void unregisterTopic(String uid) {
        // Only the ID map changes. topicOrder and the message store are left as they are.
        topicsById.remove(uid);
    }
    
    public final static boolean containsTopicId(String topicId) {
        return topicsById.containsKey(topicId);
    } // ()
       
    /**
     * Keeps topicOrder with the alerts topic at index 0 and the rest in collator order of UID.
     * Example: with [alerts, "b", "d"], inserting "c" goes before "d". A topic with an equal UID
     * goes before the existing one.
     */
    private final static void insertSorted(final Topic topic) {
        final String topicUID = topic.getUID();
        // the alerts topic always goes first
        if ( !topicUID.equals(alertsTopicId)) {

            Topic best = null;
            Iterator iter = topicOrder.iterator();
            // find the first topic that sorts at or after this one
            while (iter.hasNext()) {
                final String currentUID = ( (Topic) iter.next()).getUID();
                // The alerts entry is skipped so it is never chosen as an insert point and stays
                // first.
                if (currentUID.equals(alertsTopicId))
                    continue;
                Topic verify = getTopic(currentUID);
                if (collator.compare(currentUID, topicUID) >= 0) {
                    best = verify;
                    break;
                } //if
            }
        
            // insert before the best slot
            if (best != null) {
                int bestSlot = topicOrder.indexOf(best);
                topicOrder.add(bestSlot, topic);
            } else {
                topicOrder.add(topic);
            }
            
        } else {
          topicOrder.add(0, topic);
        }
    } // ()
    
    /**
     * subscribeTopic
     * @param topic
     */
    public final static void subscribeTopic(Topic topic) throws CollaborationException {
        // Uses Topic.equals, so an already subscribed topic is never subscribed twice.
        if (!topicOrder.contains(topic)) {
          // make sure we don't subscribe to alerts
          if (!topic.getUID().equals(alertsTopicId)){
            AppConfig.session.subscribe(topic, AppState.getLocalUser());
          }
            
            // Reached only when the server call did not throw, so a failed subscription leaves no
            // local entry.
            insertSorted(topic);            
        }
    }
    
    /**
     * unsubscribe from a topic
     * @param topicId
     */
    public final static void unsubscribeTopic(String topicId) throws CollaborationException {
        Topic topic = getTopic(topicId);
        if ((topic != null) && topicOrder.contains(topic)) {
            // Removed locally before the server call. If unsubscribe throws, the topic stays
            // removed here and its messages are not cleared.
            topicOrder.remove(topic);
            if (!topic.getUID().equals(alertsTopicId))
                AppConfig.session.unsubscribe(topic, AppState.getLocalUser());
            clearTopicMessages(topicId);
        }
    } //()
    
    /**
     * isSubscribed
     * @param topicId
     * @return true if the topicId is subscribed, false otherwise
     */
    public final static boolean isSubscribed(String topicId) {
        // An unknown ID gives a null topic, which the list does not contain, so the result is
        // false.
        Topic topic = getTopic(topicId);
        return topicOrder.contains(topic);
    }
    
    /**
     * Returns an array of SUBSCRIBED topic UIDs.
     * To get an array of all topic UIDs use
     * getAllTopicIds()
     */
    public final static String[] getSubscribedIds() {
        int cnt = 0;
        // Order matches topicOrder, with the alerts topic first when it is subscribed.
        String[] uids = new String[topicOrder.size()];
        Iterator iter = topicOrder.iterator();
        while (iter.hasNext()) {
            uids[cnt++] = ((Topic)iter.next()).getUID();
        }
        return uids;
    }
    
    /**
     * Returns an array of SUBSCRIBED Topics.
     * To get an array of all Topics use
     * getAllTopics()
     */
    public final static Topic[] getSubscribedTopics() {
        Topic[] topics=new Topic[topicOrder.size()];
        int cnt=0;
        Iterator iter=topicOrder.iterator();
        while (iter.hasNext()) {
            topics[cnt++] = (Topic)iter.next();
        } // while
        return topics;
    }
    
    /**
     * getAllTopics
     * @return an array of all registered topics.
     */
    public final static Topic[] getAllTopics() {
        // Hashtable enumeration order, not the sorted subscription order.
        Vector allTopics = toVector(topicsById.elements());
        Topic[] topics = new Topic[allTopics.size()];
        allTopics.copyInto(topics);
        return topics;
    }
    
    /**
     * getTopic
     * @param topicId
     * @return the registered topic, or null
     */
    public final static Topic getTopic(String topicId) {
        return (Topic)topicsById.get(topicId);
    }
    
    /**
     * getAllTopicIds
     * @return an array of all registered topic ids.
     */
    public final static String[] getAllTopicIds() {
        Vector allTopicIds = toVector(topicsById.keys());
        String[] ids = new String[allTopicIds.size()];
        allTopicIds.copyInto(ids);
        return ids;
    }
    
    /**
     * clearAll
     */
    public final static void clearAll() {
        // All three are cleared together so that no ID is left in one map without the others.
        topicMessages.clear();
        topicOrder.clear();
        topicsById.clear();
    }
    
    /**
     * addTopic
     * @param topic
     */
    public final static boolean addTopic(Topic topic) {
        try {
            // add on server, then register on client
            AppConfig.session.addTopic(topic);
            // Server first: if addTopic throws, nothing is registered locally and false is
            // returned. The topic is registered but not subscribed.
            registerTopic(topic);
            
            return true;
        } catch (CollaborationException x) {
            System.out.println(x);
            return false;
        } //try
    } //()
    
    /**
     * Fetches topics based on an optional root topic ID
     */
    public final static Topic[] fetchTopics(String rootTopicId) {
        Topic[] topics = null;
        
        try {
            // On failure, null is returned and nothing is registered.
            topics = AppConfig.session.getTopics(rootTopicId);
            registerTopics(topics);
        } catch (CollaborationException x) {
            System.out.println(x.getMessage());
        }
        
        return topics;
    }
    
    /**
     * hasTopic
     * @param topicId
     * @return true if topicId is registered, false otherwise
     */
    public final static boolean hasTopic(String topicId) {
        return topicsById.containsKey(topicId);
    }
    
    
    //------------------------------------------------------
    // TOPIC MESSAGES
    //------------------------------------------------------
    
    
    /**
     * getTopicMessage
     * @param topicId
     * @param msgId
     * @return the message, or null
     */
    public final static Message getTopicMessage(String topicId, String msgId) {
        TopicMessageStore topicMessageStore =
            (TopicMessageStore) topicMessages.get(topicId);
        if (topicMessageStore == null)
            return null;
        
        // messageIds and messages are parallel vectors, so the same index refers to the same
        // message. Every add and remove updates both.
        int index = topicMessageStore.messageIds.indexOf(msgId);
        if (index < 0)
            return null;
        
        return (Message)topicMessageStore.messages.elementAt(index);
    }
    
    /**
     * getTopicMessage
     * @param msgId
     * @param messages the messages a topic window holds, by id
     * @return the message, or null
     */
    final static Message getTopicMessage(String msgId, Hashtable messages) {
        return (Message)messages.get(msgId);
    }
    
    
    /**
     * getTopicMessageIds
     * @param topicId
     * @return the message ids, or null
     */
    public final static String[] getTopicMessageIds(String topicId) {
        TopicMessageStore topicMessageStore =
            (TopicMessageStore) topicMessages.get(topicId);
        if (topicMessageStore == null)
            return null;
            
        String[] ids = new String[topicMessageStore.messageIds.size()];
        topicMessageStore.messageIds.copyInto(ids);
        return ids;
    }
    
    /**
     * getTopicMessages
     * @param topicId
     * @return the messages, or null
     */
    public final static Message[] getTopicMessages(String topicId) {
        TopicMessageStore topicMessageStore = (TopicMessageStore) topicMessages.get(topicId);
        if (topicMessageStore == null)
            return null;
        logDebug("TopicManager.getTopicMessages(): Topic ID: " + topicId + " - h.topicMessages.size(): " + topicMessageStore.messages.size());
        Message[] messages = new Message[topicMessageStore.messages.size()];
        topicMessageStore.messages.copyInto(messages);
        return messages;
    } // ()
    
    /**
     * addTopicMessage
     * @param topicId
     * @param message
     * @param addToBeginning
     */
    public final static void addTopicMessage(String topicId, Message message, boolean addToBeginning) {
        logDebug("DEBUG: TopicManager.addTopicMessage(): s: " + topicId);
        TopicMessageStore topicMessageStore =
            (TopicMessageStore) topicMessages.get(topicId);
        if (topicMessageStore == null)
            return;
        
        if (addToBeginning) {
            // Both vectors are inserted at the same end to keep their indexes aligned.
            topicMessageStore.messages.insertElementAt(message, 0);
            topicMessageStore.messageIds.insertElementAt(message.getMsgid(), 0);
        } else {
            topicMessageStore.messages.addElement(message);
            topicMessageStore.messageIds.addElement(message.getMsgid());
        }
        
        // Trim collections
        topicMessageStore.messages.trimToSize();
        // Capacity drops to the size, so the next add regrows both arrays.
        topicMessageStore.messageIds.trimToSize();
    } //()
    
    /**
     * removeTopicMessage
     * @param topicId
     * @param msg
     */
  public final static void removeTopicMessage(String topicId, Message msg) {
      TopicMessageStore topicMessageStore = (TopicMessageStore) topicMessages.get(topicId);
      // The topic must have a message store. Only the first equal message and the first equal ID
      // are removed.
      topicMessageStore.messages.removeElement(msg);
      topicMessageStore.messageIds.removeElement(msg.getMsgid());
      
  } // ()

    /**
     * clearTopicMessages
     */
    public final static void clearTopicMessages(String topicId) {
        // topicId must be registered so that a message store exists.
        TopicMessageStore topicMessageStore =
            (TopicMessageStore) topicMessages.get(topicId);
        topicMessageStore.messages.removeAllElements();
        topicMessageStore.messageIds.removeAllElements();
    } //()
    
    /**
     * Removes topic from server only
     */
    private final static void deleteTopicOnServer(Topic topic) {
        try {
            AppConfig.session.delTopic(topic);
        } catch (CollaborationException x) {
            System.out.println(x);
        }
    }
    
    /**
     * removeTopic
     * @param topic
     */
    public final static void removeTopic(Topic topic) {
        // clean up data structures
        topicOrder.remove(topic);
        // Local maps are cleared first, so lookups fail at once, even before the server deletion
        // has run.
        topicsById.remove(topic.getUID());
        topicMessages.remove(topic.getUID());
        
        // perform operation through queue
        if (AppConfig.taskQueue != null) {
            // Deletion runs later on the task queue, and a failure there does not restore the
            // local entries.
            AppConfig.taskQueue.addRunnable(new TopicRemovalTask(topic));
        } else {
            deleteTopicOnServer(topic);
        }
    } //()
    
    /**
     * Defines whether or not alert messages
     * are received in the system.
     */
    public final static void setAlertsEnabled(boolean val) {
        enabled = val;
        
        if (enabled) {
            if ( !hasTopic(TopicManager.alertsTopicId)) {
                Topic alertsTopic = new Topic(alertsLabel, LOCAL_TYPE);
                registerTopic(alertsTopic);
                // The ID must be set before subscribeTopic so that it recognises this local topic
                // and skips the server subscribe.
                alertsTopicId = alertsTopic.getUID();
                
                try {
                    subscribeTopic(alertsTopic);
                } catch (CollaborationException ex) {
                }
            }
        } else if (isSubscribed(TopicManager.alertsTopicId)) {
            try {
                // Must come before removeTopic, because unsubscribeTopic looks the topic up by ID
                // and clears its messages; afterwards the lookup returns null.
                unsubscribeTopic(alertsTopicId);
            } catch (CollaborationException ex) {
            }
            
            
            // removeTopic also issues a server delete for this topic, through the queue or
            // directly.
            removeTopic(getTopic(TopicManager.alertsTopicId));
        }
    }
    
    
    /**
     * Tells whether or not alert messages
     * are received in the system.
     */
    public final static boolean isAlertsEnabled() {
        return enabled;
    }
    
    ////// Helpers ///////
    
    static final void deleteTopic(Topic topic) {
        // Server-side delete only. The local maps are left as they are.
        deleteTopicOnServer(topic);
    }
    
} //TopicManager
