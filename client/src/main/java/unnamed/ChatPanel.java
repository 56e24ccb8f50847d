package unnamed;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.Topic;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The router's dialog of the news (MessageRouter.showDialog): a tab per subscribed topic and,
 * in messageList, the subjects of the selected topic's messages. refresh(true) reads the topics
 * again, refresh(false) the messages too. One is open at a time (isOpen).
 * The name also carries what SelectionHandler (buddyList, groupList, addButton, deleteButton)
 * and ListSelectionHandler (sessionsList and its two buttons) work on; this dialog does not
 * show those lists.
 */
public class ChatPanel extends JDialog {

    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");

    /**
     * Shared by all instances; the constructor sets it and only handleWindowClosing clears it.
     */
    private static boolean open = false;

    JList messageList;
    JList buddyList = new JList();
    JList groupList = new JList();
    JButton addButton = new JButton();
    JButton deleteButton = new JButton();
    JList sessionsList = new JList();
    JButton selectionButton = new JButton();
    JButton singleSelectionButton = new JButton();

    private final JTabbedPane tabs = new JTabbedPane();
    /** The UIDs of the topics of the tabs, at the tabs' indexes. */
    private Vector topicIds = new Vector();
    /** The messages of the selected topic, in the order messageList shows them. */
    private Vector messages = new Vector();
    private final MessageListModel model;
    private boolean multipleSelection = false;

    public ChatPanel(MainFrame owner) {
        super(owner, bundle.getString("ChatPanel_title"));
        open = true;
        model = new MessageListModel(this);
        messageList = new JList(model);
        // Fires whenever the selected tab changes, including during refresh's removeAll and
        // addTab, so messages are read then too.
        tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                readMessages();
            }
        });
        // Closing must go through handleWindowClosing, which clears open before disposing.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowCloseListener(this));
        getContentPane().add(tabs, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(messageList), BorderLayout.CENTER);
        refresh(false);
        setSize(350, 300);
    }

    public static boolean isOpen() {
        return open;
    }

    static Vector getMessages(ChatPanel panel) {
        return panel.messages;
    }

    /** Reads the subscribed topics again; unless onlyTabs, the selected topic's messages too. */
    public final void refresh(boolean onlyTabs) {
        int selected = tabs.getSelectedIndex();
        // The selection is remembered by topic UID, not by index, so it survives topics being
        // added or removed.
        Object selectedId = selected < 0 ? null : topicIds.elementAt(selected);
        Topic[] topics = TopicManager.getSubscribedTopics();
        topicIds = new Vector();
        tabs.removeAll();
        for (int i = 0; i < topics.length; i++) {
            // The UID goes in before the tab: adding the first tab selects it, and readMessages
            // then looks up topicIds at that index.
            topicIds.addElement(topics[i].getUID());
            tabs.addTab(topics[i].getName(), null);
        }
        // If the topic is gone, the selection stays where addTab left it: the first tab, or none
        // when there are no topics.
        if (topicIds.indexOf(selectedId) >= 0)
            tabs.setSelectedIndex(topicIds.indexOf(selectedId));
        if (!onlyTabs)
            readMessages();
    }

    private void readMessages() {
        int selected = tabs.getSelectedIndex();
        Message[] m = selected < 0 ? null : TopicManager.getTopicMessages((String) topicIds.elementAt(selected));
        // No tab selected, or no messages returned, leaves an empty list.
        messages = m == null ? new Vector() : AppConfig.toVector(m);
        model.refresh();
    }

    void handleWindowClosing(WindowEvent e) {
        open = false;
        dispose();
    }

    /**
     * Whether the user has at least the access level on every entry selected in the list: the
     * level the server gave on a destination; an entry that is no destination grants none.
     */
    boolean hasAccess(JList list, int level) {
        // An empty selection grants access: the loop does not run and true is returned.
        Object[] selected = list.getSelectedValues();
        for (int i = 0; i < selected.length; i++) {
            if (!(selected[i] instanceof Destination) || ((Destination) selected[i]).getAccessLevel() < level)
                return false;
        }
        return true;
    }

    static void setMultipleSelection(ChatPanel panel, boolean multiple) {
        panel.multipleSelection = multiple;
    }

    static void updateSingleSelection(ChatPanel panel) {
        panel.singleSelectionButton.setEnabled(true);
    }

    static void updateSelection(ChatPanel panel) {
        panel.selectionButton.setEnabled(true);
    }
}
