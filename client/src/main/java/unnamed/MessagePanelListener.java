/*
 * Listener contract with a single callback that receives each chat event as a TypedEvent.
 */
package unnamed;

import java.util.EventListener;

public interface MessagePanelListener extends EventListener {
    
    public void onChatEvent(TypedEvent event);

}
