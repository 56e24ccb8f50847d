package unnamed;

/**
 * An event of the compose editor (ChatEditor): type 0 send (the text is the message's HTML),
 * 1 typing stopped, 2 typing started, 7 caret moved.
 */
public class ChatEvent extends TypedEvent
{
    private String text;

    public ChatEvent(Object source, int type, String text)
    {
        super(source, type);
        // Null for every type except 0 (send), as ChatEditor fires them.
        this.text = text;
    }

    public final String getText()
    {
        return text;
    }
}
