/*
 * Builds a row of buttons, one per attachment key of the message, in a left-aligned FlowLayout
 * panel that the caller places through getPanel. setMessage refills the row, actionPerformed maps
 * a clicked button back to its bytes through its label, and cleanup detaches the listener and
 * forgets the map.
 */
package unnamed;

import com.meltatra.im.net.Message;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The files attached to a received alert (Message.getAttachments), a button each; a button
 * opens its file (AppConfig.openAttachment), and a file that cannot be opened is told over
 * the alert's frame.
 */
public class AttachmentPanel implements ActionListener
{
    private final Frame frame;
    private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    private Map files;

    public AttachmentPanel(Frame frame)
    {
        this.frame = frame;
    }

    public final void setMessage(Message message)
    {
        files = message.getAttachments();
        // The old buttons go even when the new message has no attachments, so the panel is then
        // empty and hasAttachments is false.
        panel.removeAll();
        if (files == null)
            return;
        for (Iterator it = files.keySet().iterator(); it.hasNext();)
        {
            // The label is the map key; actionPerformed finds the file's bytes by reading it back.
            JButton button = new JButton((String) it.next());
            button.addActionListener(this);
            panel.add(button);
        }
    }

    public final boolean hasAttachments()
    {
        return files != null && !files.isEmpty();
    }

    public final Component getPanel()
    {
        return panel;
    }

    public final void cleanup()
    {
        Component[] buttons = panel.getComponents();
        for (int i = 0; i < buttons.length; i++)
            ((AbstractButton) buttons[i]).removeActionListener(this);
        panel.removeAll();
        files = null;
    }

    public final void actionPerformed(ActionEvent e)
    {
        String name = ((AbstractButton) e.getSource()).getText();
        try
        {
            // Any exception from opening, including a value that is not a byte array, is logged
            // and reported in a dialog.
            AppConfig.openAttachment(name, (byte[]) files.get(name));
        }
        catch (Exception ex)
        {
            AppConfig.log("AttachmentPanel: " + name + ": " + ex);
            JOptionPane.showMessageDialog(frame, Resources.bundle.getString("error_opening_file"));
        }
    }
}
