package unnamed;

import com.meltatra.im.net.Topic;
import com.meltatra.im.util.SafeResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * The window that lists the topics the client knows (TopicManager's registered topics) by
 * name. One is shown at a time (showing); refresh reads the topics again.
 */
public class TopicView extends JFrame {

    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");

    /** Whether a topic view is open. */
    public static boolean showing = false;

    private final DefaultListModel topics = new DefaultListModel();

    public TopicView() {
        // The flag is static, so it is shared by every TopicView; the constructor sets it and
        // dispose clears it.
        showing = true;
        setTitle(bundle.getString("TopicView_title"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().add(new JScrollPane(new JList(topics)));
        setSize(250, 300);
    }

    public final void refresh() {
        Topic[] all = TopicManager.getAllTopics();
        // Clears the list before refilling it, so a topic that is gone since the last refresh no
        // longer shows. Names follow the order getAllTopics returns.
        topics.removeAllElements();
        for (int i = 0; i < all.length; i++)
            topics.addElement(all[i].getName());
    }

    /**
     * DISPOSE_ON_CLOSE sends a close from the title bar through here too, so showing is cleared
     * however the window goes.
     */
    public void dispose() {
        showing = false;
        super.dispose();
    }
}
