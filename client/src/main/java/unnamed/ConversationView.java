package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.RoomListener;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Component;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The attachments a user receives in a room: each one that comes with another's chat
 * (net/chatex) is offered over the frame, to open or to save (answered through an
 * AttachmentOpener), and saved to a file the user chooses.
 */
public class ConversationView implements RoomListener
{
    static SafeResourceBundle resourceBundle = Resources.chatBundle;

    private final Component frame;
    /** The user whose view this is; his own attachments are not offered to him. */
    private final String userId;

    public ConversationView(Component frame, String userId)
    {
        this.frame = frame;
        this.userId = userId;
    }

    /** Offers, on the event thread, the attachment of another's chat message. */
    public final void messageAdded(MessageEvent e)
    {
        Message m = e.getMsg();
        // Final so the Runnable can read it; its entries are read later on the event thread.
        final Map files = m.getAttachments();
        // The sender check ignores case. A message with no attachment map, or the user's own
        // message, is never offered.
        if (files == null || m.getFrom().getUID().equalsIgnoreCase(userId))
            return;
        // The dialogs are opened on the event thread. Since showConfirmDialog is modal, one
        // attachment's question closes before the next is asked.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (Iterator it = files.keySet().iterator(); it.hasNext();)
                {
                    String name = (String) it.next();
                    offerAttachment(name, (byte[]) files.get(name));
                }
            }
        });
    }

    public final void messageDeleted(MessageEvent e)
    {
    }

    public final void roomUserStatusChange(RoomUserEvent e)
    {
    }

    public final void roomStarted()
    {
    }

    public final Component getFrame()
    {
        return frame;
    }

    /**
     * Asks whether to open (Yes) or save (No) the attachment; asks again while a chosen save
     * does not happen.
     */
    final void offerAttachment(String name, byte[] data)
    {
        // The loop ends only when onChoice returns true.
        ChoiceHandler handler = new AttachmentOpener(this, name, data);
        int choice;
        do
        {
            // The "__MACRO__" marker in the message text is replaced by the attachment's name.
            choice = JOptionPane.showConfirmDialog(frame,
                StringUtility.substitute(resourceBundle.getString("Open_attachment"), "__MACRO__", name),
                resourceBundle.getString("Attachment_title"), JOptionPane.YES_NO_CANCEL_OPTION);
        }
        while (!handler.onChoice(choice));
    }

    /** Saves the attachment where the user chooses; false when no file was chosen. */
    public final boolean saveAttachment(String name, byte[] data)
    {
        // With no extension or description, the chooser proposes the name as it is and shows no
        // filter.
        File file = FileChooser.chooseSaveFile(frame, name, null, null);
        if (file == null)
            return false;
        StyleUtil.writeFile(file, data);
        return true;
    }
}
