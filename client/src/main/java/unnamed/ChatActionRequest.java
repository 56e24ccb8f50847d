package unnamed;

/**
 * An action request made in a chat window; it carries the text selected there.
 */
public interface ChatActionRequest extends ActionRequest {

    /** The selected text, or null when nothing is selected. */
    public String getSelectedText();
}
