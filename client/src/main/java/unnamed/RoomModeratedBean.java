package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * The messages of a moderated room waiting for the moderator: a table of them (writer, text,
 * time), the selected one shown in full, and buttons to approve (the session posts it into
 * the room) or reject the selected ones. Each row is a Vector: time, writer, the message's
 * HTML, its text.
 */
public class RoomModeratedBean extends JPanel implements ActionListener {

    private static SafeResourceBundle resources = Resources.chatBundle;

    JButton approveButton = new JButton(resources.getString("RoomModeratedBean_approve"));
    JButton rejectButton = new JButton(resources.getString("RoomModeratedBean_reject"));
    JEditorPane messagePane = new JEditorPane("text/html", "");

    /**
     * Row i of the table always belongs to held message i: every add and every remove changes
     * messages and held together, at the same index.
     */
    private final Vector messages = new Vector();
    /** The held messages, at the index of their rows. */
    private final Vector held = new Vector();
    private final SummaryTableModel model = new SummaryTableModel(this);
    private final JTable table = new JTable(model);
    private final ChatSession session;

    RoomModeratedBean(ChatSession session) {
        super(new BorderLayout());
        this.session = session;
        String[] titles = { "RoomModeratedBean_from", "RoomModeratedBean_message", "RoomModeratedBean_time" };
        for (int i = 0; i < titles.length; i++)
            table.getColumnModel().getColumn(i).setHeaderValue(resources.getString(titles[i]));
        table.getSelectionModel().addListSelectionListener(new MessageSelectionListener(this));
        messagePane.setEditable(false);
        approveButton.setEnabled(false);
        rejectButton.setEnabled(false);
        approveButton.addActionListener(this);
        rejectButton.addActionListener(this);
        JPanel buttons = new JPanel();
        buttons.add(approveButton);
        buttons.add(rejectButton);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), new JScrollPane(messagePane));
        split.setResizeWeight(0.5);
        add(split, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /** Queues the message (HTML text) of the writer for approval, on the event thread. */
    void addMessage(final Message m, final String writer) {
        // The body is cast on the caller's thread. A body that is not a String throws here, before
        // anything is queued.
        final String html = (String) m.getBody();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Vector row = new Vector(4);
                // The time column is when the message reached this bean, in the default locale's
                // short time format.
                row.addElement(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
                row.addElement(writer);
                row.addElement(html);
                // The text column is the HTML with tags removed by the pattern and trimmed; for
                // example "<b>hi</b> " gives "hi". Entities stay as they are.
                row.addElement(html.replaceAll("<[^>]*>", "").trim());
                messages.addElement(row);
                held.addElement(m);
                model.fireTableRowsInserted(messages.size() - 1, messages.size() - 1);
            }
        });
    }

    /** Approves or rejects the selected messages; either way they leave the queue. */
    public void actionPerformed(ActionEvent e) {
        int[] rows = table.getSelectedRows();
        // Rows are removed from the highest index down. With rows 1 and 3 selected, removing 1
        // first would move row 3 to index 2.
        for (int i = rows.length - 1; i >= 0; i--) {
            Message m = (Message) held.remove(rows[i]);
            messages.removeElementAt(rows[i]);
            if (e.getSource() == approveButton)
                session.approve(m);
        }
        model.fireTableDataChanged();
    }

    /**
     * Returns the live Vector, not a copy; messagesOf returns the same one.
     */
    static Vector getMessages(RoomModeratedBean bean) {
        return bean.messages;
    }

    static Vector messagesOf(RoomModeratedBean bean) {
        return bean.messages;
    }
}
