package unnamed;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.Topic;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;

import java.awt.Frame;
import java.util.Vector;

// Manages topics, their connections and the topic listeners.
public class MessageRouter {

  // localized string bundle
  static SafeResourceBundle bundle = new SafeResourceBundle
    ("com.meltatra.im.client.swing.swing");

  private ChatClient connectionListener;
  private MainFrame dialogOwner;
  private ChatPanel dialog;

  public static final String NAME_EXISTS_MESSAGE =
    "That name already exists";

  /**
   * The listener list is static, so it is shared by all routers. It is created lazily and changed
   * only through the synchronized static methods.
   */
  private static Vector listeners = null;
  private static TopicView topicView = null;
  private NewsWindow topicWindow = null;

  //
  // Constructor(s)
  //

  //
  // Public method(s)
  //
  /** *Constructor */
  public MessageRouter(ChatClient _connectionListener, MainFrame _dialogOwner) {

    connectionListener = _connectionListener;
    dialogOwner = _dialogOwner;
  }


  /**
   * method: Start
   */
  public final void start()
  {
      initTopicConnections();
  }



  /**
   * method: closeTopicView
   */
  public final void closeTopicView () {
      if (topicWindow != null) {
          topicWindow.dispose();
      }
      topicWindow = null;

  }


  /** *Method: addListener
   * Registers a topic listener once
   * @param clientListener
   */
  private final synchronized static void addListener(TopicListener clientListener) {
    // The list is created on first use. A listener already present (by equals) is not added twice.
    if (listeners == null) {
      listeners = new Vector(2);
    }

    if (listeners.contains(clientListener))
      return;

    listeners.addElement(clientListener);
  }

    /** *Method: addTopic
     * Creates a new topic and attaches it
     * @param displayTopicName
     * @param location
     * @param retentionHours
     */

    public final boolean addTopic(final String displayTopicName,
                                  final String location,
                                  final int retentionHours) {

        // Returns false with no side effects when the client cannot start.
        if (!ChatClient.canStart()) return false;
        
		// Uniqueness is checked on the derived UID, so two display names that map to the same UID
		// are rejected as duplicates.
		final String roomUid = AppConfig.toTopicUid(displayTopicName);

        if (TopicManager.containsTopicId(new Topic(roomUid, location).getUID())) {
            // This topic already exists
            FrameRegistry.showError(NAME_EXISTS_MESSAGE);
            return false;
        }

        // Create the newTopic
        Topic newTopic = new Topic(roomUid, location);
        
        // add it into the list of topics
        TopicManager.addTopic(newTopic);

        // Attach the Topic (establish the connection)
        attachTopic(newTopic);

        // Set the retention values for the new topic
        try {
            // The topic is already stored and attached at this point. If reading or saving the ACL
            // throws, the topic is removed again and false is returned. A null ACL skips retention
            // and still returns true.
            DestinationAccessControlList dacl = AppConfig.session.getDestinationACL(newTopic);
            if (dacl != null) {
                dacl.setDefault(retentionHours);
                AccessControl.saveAcl(dacl, newTopic);
            }
        }
        catch (Exception e) {
            //don't add the topic because of the failure
            System.out.println("addTopic:" + e);
            removeTopic(newTopic);
            return false;
        }

        // tell the world we've created a new room, if necessary
        refreshViews(true);


        return true;
    }

  public final static synchronized Vector getListeners() {
    // A copy is returned so listeners can be notified outside the lock, even if the list changes
    // meanwhile. This throws if no listener has ever been added or removed.
    return (Vector)listeners.clone();
  }

  /**
   * Remove this topic
   * @param   topic   The topic to remove
   */
  public final void removeTopic(Topic topic) {
    // Listeners get event type 1 before the connection stops and the topic is dropped. A received
    // message uses type 2.
    notifyListeners(topic.getUID(), 1, null);
    detachConnection(topic);
    try {
      // left first, so the user no longer follows a channel the server does not let him delete
      TopicManager.unsubscribeTopic(topic.getUID());
    } catch (CollaborationException e) {
      AppConfig.log("MessageRouter: unsubscribing " + topic + ": " + e);
    }
    TopicManager.removeTopic(topic);

    // tell the world the topic list changed
    refreshViews(true);
  }


  /** *Method: notifyListeners
   * Sends a topic event to all registered listeners
   * @param uid - the unique identifier of the topic
   * @param eventType
   * @param messageId
   */
  public final static void notifyListeners(String uid, int eventType, String messageId) {

    // Nothing has been registered yet, so there is nobody to notify.
    if (listeners == null) {
      return;
    }

    Vector l = getListeners();
    int numListeners = l.size();

    if (numListeners == 0)
      return;

    TopicEvent e =
       new TopicEvent(uid, eventType, messageId );

    // Listeners run on the caller's thread, in registration order, and all share the same event
    // object.
    for (int i = 0; i < numListeners; i++) {
      ((TopicListener)l.elementAt(i)).topicChanged(e);
    }
  }

    /**
     * Store the alert message to the sys.alerts topic if alerts are enabled by user
     */
	public final static void storeMessage(Message msg) {
	    if (TopicManager.isAlertsEnabled()) {
	        // Alerts are stored with the flag set to true, whereas onMessageReceived passes false.
	        boolean isReceived = true;
	        TopicManager.addTopicMessage(TopicManager.alertsTopicId, msg, isReceived);
	    }
	}
	
  /**
   * This is the way call back messages get placed on the queue.
   */
  public final void onMessageReceived(MessageEvent messageEvent)
  {
      Message pm = messageEvent.getMsg();

    // Order: the message is posted, stored, announced to listeners, and then the views refresh.
    MessageContent.postMessage(pm, ClientFiles.topicMessages);

    // any incoming message should be considered unread.
    String topicUid = messageEvent.getConnection().getDestination().getUID();
    TopicManager.addTopicMessage(topicUid, messageEvent.getMsg(), false);
    // indicate the type of change and the message that changed it
    notifyListeners(topicUid, 2, messageEvent.getMsg().getMsgid());

    // See if any changes need to affect the UI
    refreshViews(false);
    SoundManager.playSound(SoundManager.alertTpcSound);
  }

  /**
   * Method: initTopicConnections
   * Registers all of the topics
   */
  public final void initTopicConnections() {

    AppConfig.debug("DEBUG: Topics.initTopicConnections()");

    // Register all of the topics
    TopicManager.registerAllTopics();
  }


  /** *Method: showDialog
   * Shows the chat panel, creating it if needed
   */
  public final void showDialog() {
    // isOpen is static. When it is true, the existing dialog field is reused rather than a new
    // panel being built.
    if (ChatPanel.isOpen()) {
      dialog.setVisible(true);
    } else {
      dialog  = new ChatPanel(dialogOwner);
      dialog.setVisible(true);
    }

  }


  public final static void queueRefresh() {
    // The refresh is queued on the task queue instead of running on the caller's thread.
    AppConfig.taskQueue.addRunnable(new RefreshTask(null));
  }

  /**
   * onlyTabs affects only the chat panel; the topic view is always refreshed in full.
   */
  public final void refreshViews(boolean onlyTabs) {
      // Update the Client ChatPanel
      if (dialog != null) {
          dialog.refresh(onlyTabs);
      }

      // Update the topic view
      if (topicView != null) {
          topicView.refresh();
      }
  }



  /** *Method: removeListener
   * Unregisters a topic listener
   * @param clientListener
   */
  public final synchronized static void removeListener(TopicListener clientListener) {
    // Removing a listener creates an empty list, so a later notifyListeners gets past its null
    // check and finds zero listeners.
    if (listeners == null) {
      listeners = new Vector(2);
    }
    listeners.removeElement(clientListener);
  }

  public final void showView() {
    // While a topic view is showing, this call does nothing.
    if (TopicView.showing) {
      return;
    }

    topicView = new TopicView();
    topicView.setVisible(true);
    topicView.refresh();
  }


    public final void attachConnection(Connection tcon) {
        // Null or already started connections are skipped, so this path never adds the change
        // listener twice.
        if (tcon == null || tcon.isStarted()) {
            return;
        }

        //register listeners
        tcon.addChangeListener(connectionListener);

        ConnectionManager.startConnection(tcon, false);
    }


  public final void detachConnection(final Destination dest) {
    // This reverses attachConnection: the listener is removed first, then the connection is
    // stopped.
    Connection tcon = ConnectionManager.getConnection(dest);
    tcon.removeChangeListener(connectionListener);
    ConnectionManager.stopConnection(tcon);
  }


  /** *Method: showTopicView
   * Display the Topic View window
   */

  public final void showTopicView() {

    AppConfig.debug("DEBUG: Topics.showTopicView()");

    // The instance count is global, but topicWindow belongs to this router. The reuse branch
    // expects this router to be the one that created the window.
    if (NewsWindow.instanceCount() > 0) {
        // If the TopicView window already exists, then show it
        topicWindow.setVisible(true);
        topicWindow.setState(Frame.NORMAL);
        topicWindow.toFront();
      } else {
        // Create the Topic View
        topicWindow = new NewsWindow ();
        // Add this new topic window to the connection listener list
        addListener (topicWindow);
        // Attach all Topics - this give the Topic View its content
        attachAllTopics();
      }
  }
  
    /**
     * Rebuilds the topic window if it exists
     */
	public final void refreshTopicView() {
	    	if (topicWindow != null) { 
	    		topicWindow.rebuild();
			}
		}
    

    public final void attachTopic(final Topic topic) {
    	
    	String l = topic.getLocation();
    	// Topics whose location is "local" never get a connection. The location must not be null.
    	if (l.equals("local"))
    		return;
    	
		// Attach the connection
		Connection tcon = ConnectionManager.getConnection(topic);
		// take care of the listeners
		attachConnection(tcon);
	}

  /**
   * Attach all Topics - this give the Topic View its content
   */
  private final void attachAllTopics() {
    Topic[] topics = TopicManager.getSubscribedTopics();
    // A null array means there are no subscribed topics, so nothing is attached.
    if (topics == null) {
      return;
    }

    // For each, if they're not local, then attach
    for (int i = 0; i < topics.length; i++) {
    	attachTopic(topics[i]); 
    } 

    topics = null;
  }

    public final void detachDestination(final Destination dObj){
        this.detachConnection(dObj);

    }
}
