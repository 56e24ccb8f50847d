package unnamed;

import java.util.EventListener;

/** *This interface is used to listen for the creation of topics and
 * connections.
 */
public interface TopicListener extends EventListener {

  /** *Method: topicChanged
   * Called when a topic changes
   * @param event
   */
    public void topicChanged(TopicEvent event);


}
