package unnamed;

import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * The view of a conversation that received attachments: the frame its questions are shown over,
 * the question whether to open or save an attachment (answered through an AttachmentOpener),
 * and the saving to a file the user chooses.
 */
public class ConversationView
{
    static SafeResourceBundle resourceBundle = Resources.chatBundle;

    private final Component frame;

    public ConversationView(Component frame)
    {
        this.frame = frame;
    }

    public final Component getFrame()
    {
        return frame;
    }

    /**
     * Asks whether to open (Yes) or save (No) the attachment; asks again while a chosen save
     * does not happen.
     */
    public final void offerAttachment(String name, byte[] data)
    {
        ChoiceHandler handler = new AttachmentOpener(this, name, data);
        int choice;
        do
        {
            choice = JOptionPane.showConfirmDialog(frame,
                StringUtility.substitute(resourceBundle.getString("Open_attachment"), "__MACRO__", name),
                resourceBundle.getString("Attachment_title"), JOptionPane.YES_NO_CANCEL_OPTION);
        }
        while (!handler.onChoice(choice));
    }

    /** Saves the attachment where the user chooses; false when no file was chosen. */
    public final boolean saveAttachment(String name, byte[] data)
    {
        File file = FileChooser.chooseSaveFile(frame, name, null, null);
        if (file == null)
            return false;
        StyleUtil.writeFile(file, data);
        return true;
    }
}
