package unnamed;

import java.util.EventListener;

/**
 * Listener for chat events delivered as TypedEvent.
 */
public interface MessageListener2 extends EventListener {
    
    public void onChatEvent(TypedEvent event);

}
