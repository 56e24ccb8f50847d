package unnamed;

/**
 * A ChatBean could not send its message.
 */
public class ChatException extends Exception {

    public ChatException(String message) {
        // The text becomes the exception's detail message.
        super(message);
    }
}
