package unnamed;

import java.util.EventListener;

/**
 * Told by the compose editor (ChatEditor) about each send, typing change and caret move.
 */
public interface ChatEventListener extends EventListener
{
    /**
     * Runs on the firing thread before fireChange returns.
     */
    public void onChatEvent(ChatEvent event);
}
