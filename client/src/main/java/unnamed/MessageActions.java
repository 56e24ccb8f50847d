package unnamed;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Frame;
import java.text.MessageFormat;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Actions on shown messages: printing a pane, the properties of a message, a status table's
 * columns, and the name alerts are shown as coming from.
 */
public final class MessageActions
{
    private MessageActions()
    {
    }

    /** The messenger's brand name. */
    public static final String getAlertSource()
    {
        return new SafeResourceBundle("com.sun.im.desktop.brand.brand").getString("messenger.name");
    }

    /** Prints pane with title as the page header, after the print dialog; errors show over frame. */
    public static final void print(Frame frame, String title, JEditorPane pane)
    {
        try {
            MessageFormat header = null;
            if (title != null)
                header = new MessageFormat("'" + StringUtility.substitute(title, "'", "''") + "'");
            // A null header prints no header, and the footer is always null. The print dialog is
            // shown, and cancelling it is not reported as an error.
            pane.print(header, null);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(frame, e.toString());
        }
    }

    /**
     * index is a position in the column model, which is the view order; an index out of range
     * throws.
     */
    public static final void setupColumn(JTable table, int index, boolean resizable, int width, String title)
    {
        TableColumn column = table.getColumnModel().getColumn(index);
        column.setResizable(resizable);
        column.setPreferredWidth(width);
        column.setHeaderValue(title);
    }

    /** Shows sender, recipients, dates, id and type of message in a message box. */
    public static final void showProperties(Message message)
    {
        StringBuffer text = new StringBuffer();
        text.append("From: ").append(message.getFrom()).append('\n');
        text.append("To:");
        Destination[] to = message.getTo();
        // A null recipient array leaves an empty To: line.
        for (int i = 0; to != null && i < to.length; i++)
            text.append(' ').append(to[i]);
        text.append('\n');
        text.append("Created: ").append(message.getCreationDate()).append('\n');
        text.append("Expires: ").append(message.getExpireDate()).append('\n');
        text.append("Id: ").append(message.getMsgid()).append('\n');
        text.append("Type: ").append(message.getContentType());
        JOptionPane.showMessageDialog(null, text.toString(), message.getSubject(),
                JOptionPane.INFORMATION_MESSAGE);
    }
}
