package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Frame;
import java.awt.Point;

/**
 * What a message box (MessageBoxDialog) shows and answers: its title, message and button
 * labels (an empty label hides the button), whether it is modal, where it shows, the frame
 * it closes with, the callback of a non-modal box and the button chosen.
 */
final class MessageBox
{
    /** The default texts of the box. */
    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.messagebox.messagebox");

    /**
     * The getters and setter below are static and take the box, so the dialog reads every field
     * through them.
     */
    private String title;
    private String message;
    private String yesLabel;
    private String noLabel;
    private String cancelLabel;
    private boolean modal;
    /**
     * Read each time the dialog is shown, so it must be set before the first show.
     */
    private Point location;
    /**
     * The dialog hides and disposes this frame when it closes, so it must be non-null by then.
     */
    private Frame frame;
    private MessageBoxCallback callback;
    /**
     * Holds 0 for yes, 1 for no, 2 for cancel. A fresh box holds 0, the same value as yes.
     */
    private int result;

    static final String titleOf(MessageBox box)
    {
        return box.title;
    }

    static final String messageOf(MessageBox box)
    {
        return box.message;
    }

    static final String yesLabelOf(MessageBox box)
    {
        return box.yesLabel;
    }

    static final String noLabelOf(MessageBox box)
    {
        return box.noLabel;
    }

    static final String cancelLabelOf(MessageBox box)
    {
        return box.cancelLabel;
    }

    static final boolean isModalOf(MessageBox box)
    {
        return box.modal;
    }

    static final Point locationOf(MessageBox box)
    {
        return box.location;
    }

    static final Frame frameOf(MessageBox box)
    {
        return box.frame;
    }

    static final MessageBoxCallback callbackOf(MessageBox box)
    {
        return box.callback;
    }

    static final int resultOf(MessageBox box)
    {
        return box.result;
    }

    /**
     * MessageBoxDialog writes 0, 1 or 2 here when a button is pressed.
     */
    static final void setResult(MessageBox box, int result)
    {
        box.result = result;
    }
}
