package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.html.HTMLDocument;

/**
 * The news window (MessageRouter.showTopicView): a tab per message of the subscribed topics,
 * titled with the topic's name, and the selected message below the tabs. A message that
 * arrives (a topic event) gets a new tab and is unread (marked on its tab) until its tab is
 * clicked; the unread ids are kept for all windows. The user's topic settings place the tabs
 * (top, bottom, left, right), hide them, and rotate through the messages at the refresh delay;
 * rebuild reads them and the topics' messages again.
 * The tab popup (PopupMenuHandler fills it) closes tabs and the window, moves between tabs,
 * saves, deletes and shows the properties of the message, answers its sender in a chat (reply,
 * start chat), forwards it (iIM.forward), sends an alert or a poll (iIM.sendAlert; send message
 * sends an alert too, send file one with the file chosen) and adds contacts (the contact picker).
 */
public class NewsWindow extends JFrame implements TopicListener {

    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");

    /**
     * The count is shared by all windows; dispose lowers it only while the window is still
     * displayable, so a second dispose does not count twice.
     */
    private static int instances = 0;
    /**
     * The set is shared by all news windows. Ids are added when a message arrives and are not
     * removed in this class.
     */
    private static Vector unreadIds = new Vector();

    BlinkableTabbedPane tabbedPane = new BlinkableTabbedPane();

    private final JEditorPane view = new JEditorPane();
    private final PopupMenu popup = new PopupMenu();
    /** The ids of the tabs' messages, at the tabs' indexes, and the UIDs of their topics. */
    private final Vector messageIds = new Vector();
    /**
     * messageIds, topicIds and the tabs share indexes; addTab and removeTab always change all
     * three together.
     */
    private final Vector topicIds = new Vector();
    /** The tabs' messages by id. */
    private final Hashtable messageCache = new Hashtable();
    /**
     * The mode is read once, when the window is built.
     */
    private final boolean restricted = ClientEnv.restrictedMode;
    private final Timer rotation;
    private final ActionListener actions = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            onAction(e.getSource());
        }
    };

    private final JMenuItem closeTabItem = item("TabPopupMenu_closeTab", actions);
    private final JMenuItem closeOtherTabsItem = item("TabPopupMenu_closeOtherTabs", actions);
    private final JMenuItem nextTabItem = item("TabPopupMenu_nextTab", actions);
    private final JMenuItem previousTabItem = item("TabPopupMenu_previousTab", actions);
    private final JMenuItem closeAllTabsItem = item("TabPopupMenu_closeAllTabs", actions);
    private final JMenuItem replyItem = item("TabPopupMenu_reply", actions);
    private final JMenuItem forwardItem = item("TabPopupMenu_forward", actions);
    private final JMenuItem saveItem = item("TabPopupMenu_save", actions);
    private final JMenuItem deleteItem = item("TabPopupMenu_delete", actions);
    private final JMenuItem sendMessageItem = item("TabPopupMenu_sendMessage", actions);
    private final JMenuItem sendAlertItem = item("TabPopupMenu_sendAlert", actions);
    private final JMenuItem sendPollItem = item("TabPopupMenu_sendPoll", actions);
    private final JMenuItem startChatItem = item("TabPopupMenu_startChat", actions);
    private final JMenuItem sendFileItem = item("TabPopupMenu_sendFile", actions);
    private final JMenuItem addContactItem = item("TabPopupMenu_addContact", actions);
    private final JMenuItem propertiesItem = item("TabPopupMenu_properties", actions);
    private final JMenuItem closeWindowItem = item("TabPopupMenu_closeWindow", actions);

    public NewsWindow() {
        // Counted first; dispose lowers the count again.
        instances++;
        setTitle(bundle.getString("TabPopupMenu_title"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        view.setEditable(false);
        view.setEditorKit(new HtmlKit());
        view.addHyperlinkListener(new HyperlinkHandler());
        PopupMenuHandler handler = new PopupMenuHandler(this);
        tabbedPane.addMouseListener(handler);
        view.addMouseListener(handler);
        popup.addPopupMenuListener(handler);
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                showSelected();
            }
        });
        // The delay read here is set again from the current properties on every rebuild.
        rotation = new Timer(PreferenceProperties.getTopicRefreshDelay(AppState.getProperties()), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each tick moves one tab forward and wraps from the last tab to the first.
                selectTab(1);
            }
        });
        getContentPane().add(new JScrollPane(view), BorderLayout.CENTER);
        // Rebuilding before setVisible means the window shows its tabs on first display.
        rebuild();
        setSize(500, 300);
        setVisible(true);
    }

    /** The number of news windows not yet disposed of. */
    public static int instanceCount() {
        return instances;
    }

    /** The ids of the messages not yet read. */
    static Vector getUnreadIds() {
        return unreadIds;
    }

    static Vector getMessageIds(NewsWindow w) {
        return w.messageIds;
    }

    static Hashtable getMessageCache(NewsWindow w) {
        return w.messageCache;
    }

    static PopupMenu getPopup(NewsWindow w) {
        return w.popup;
    }

    /** Restricted (ClientEnv.restrictedMode): the popup offers no tab, save or send items. */
    static boolean isRestricted(NewsWindow w) {
        return w.restricted;
    }

    /** Marks the tabs whose messages are unread, and unmarks the others. */
    static void updateUnread(NewsWindow w) {
        for (int i = 0; i < w.tabbedPane.getTabCount(); i++)
            w.tabbedPane.setTabAlert(i, unreadIds.contains(w.messageIds.elementAt(i)));
    }

    /** The popup closed: the rotation waits its full delay again before the next tab. */
    static void popupClosed(NewsWindow w) {
        if (w.rotation.isRunning())
            w.rotation.restart();
    }

    static JMenuItem getCloseTabItem(NewsWindow w) { return w.closeTabItem; }
    static JMenuItem getCloseOtherTabsItem(NewsWindow w) { return w.closeOtherTabsItem; }
    static JMenuItem getNextTabItem(NewsWindow w) { return w.nextTabItem; }
    static JMenuItem getPreviousTabItem(NewsWindow w) { return w.previousTabItem; }
    static JMenuItem getCloseAllTabsItem(NewsWindow w) { return w.closeAllTabsItem; }
    static JMenuItem getReplyItem(NewsWindow w) { return w.replyItem; }
    static JMenuItem getForwardItem(NewsWindow w) { return w.forwardItem; }
    static JMenuItem getSaveItem(NewsWindow w) { return w.saveItem; }
    static JMenuItem getDeleteItem(NewsWindow w) { return w.deleteItem; }
    static JMenuItem getSendMessageItem(NewsWindow w) { return w.sendMessageItem; }
    static JMenuItem getSendAlertItem(NewsWindow w) { return w.sendAlertItem; }
    static JMenuItem getSendPollItem(NewsWindow w) { return w.sendPollItem; }
    static JMenuItem getStartChatItem(NewsWindow w) { return w.startChatItem; }
    static JMenuItem getSendFileItem(NewsWindow w) { return w.sendFileItem; }
    static JMenuItem getAddContactItem(NewsWindow w) { return w.addContactItem; }
    static JMenuItem getPropertiesItem(NewsWindow w) { return w.propertiesItem; }
    static JMenuItem getCloseWindowItem(NewsWindow w) { return w.closeWindowItem; }

    /**
     * Applies the user's topic settings and makes a tab for each message of the subscribed
     * topics again.
     */
    public final void rebuild() {
        Properties p = AppState.getProperties();
        // the values TopicSettingsPanel stores (its POSITION_ constants)
        String placement = PreferenceProperties.getTabPlacement(p);
        // The pane is removed before it is added again, so it sits in only one region. An unknown
        // or missing placement falls back to the top.
        getContentPane().remove(tabbedPane);
        if (TopicSettingsPanel.POSITION_BOTTOM.equals(placement)) {
            tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);
            getContentPane().add(tabbedPane, BorderLayout.SOUTH);
        } else if (TopicSettingsPanel.POSITION_LEFT.equals(placement)) {
            tabbedPane.setTabPlacement(JTabbedPane.LEFT);
            getContentPane().add(tabbedPane, BorderLayout.WEST);
        } else if (TopicSettingsPanel.POSITION_RIGHT.equals(placement)) {
            tabbedPane.setTabPlacement(JTabbedPane.RIGHT);
            getContentPane().add(tabbedPane, BorderLayout.EAST);
        } else {
            tabbedPane.setTabPlacement(JTabbedPane.TOP);
            getContentPane().add(tabbedPane, BorderLayout.NORTH);
        }
        tabbedPane.setVisible(!PreferenceProperties.isHideTopicTabs(p));

        // All of these are cleared together, so their indexes stay aligned.
        tabbedPane.removeAll();
        messageIds.removeAllElements();
        topicIds.removeAllElements();
        messageCache.clear();
        Topic[] topics = TopicManager.getSubscribedTopics();
        for (int i = 0; i < topics.length; i++) {
            Message[] messages = TopicManager.getTopicMessages(topics[i].getUID());
            // A topic whose messages are null adds no tabs.
            for (int j = 0; messages != null && j < messages.length; j++)
                addTab(topics[i].getUID(), messages[j]);
        }
        showSelected();

        // The timer is stopped first, so turning rotation off halts it and turning it on uses the
        // new delay.
        rotation.stop();
        if (PreferenceProperties.isRotateTopic(p)) {
            rotation.setDelay(PreferenceProperties.getTopicRefreshDelay(p));
            rotation.start();
        }
        validate();
    }

    /**
     * A message arrived in a topic (type 2): it gets a tab and is unread. A topic is removed
     * (type 1): its tabs go. Handled on the event thread.
     */
    public void topicChanged(final TopicEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // a window closed (disposed of) stays among the router's listeners
                if (!isDisplayable())
                    return;
                if (event.getType() == 2) {
                    Message m = TopicManager.getTopicMessage(event.getTopicId(), event.getMessageId());
                    // A message that already has a tab is skipped, so a repeated event adds no
                    // second tab.
                    if (m == null || messageIds.contains(m.getMsgid()))
                        return;
                    // The id is stored only once, even when several windows receive the event.
                    if (!unreadIds.contains(m.getMsgid()))
                        unreadIds.addElement(m.getMsgid());
                    addTab(event.getTopicId(), m);
                    updateUnread(NewsWindow.this);
                } else if (event.getType() == 1) {
                    // The walk goes backwards, so removing a tab does not shift the indexes still
                    // to be checked.
                    for (int i = topicIds.size() - 1; i >= 0; i--) {
                        if (event.getTopicId().equals(topicIds.elementAt(i)))
                            removeTab(i);
                    }
                }
            }
        });
    }

    public void dispose() {
        if (isDisplayable())
            instances--;
        rotation.stop();
        super.dispose();
    }

    private void addTab(String topicId, Message m) {
        Topic topic = TopicManager.getTopic(topicId);
        messageIds.addElement(m.getMsgid());
        topicIds.addElement(topicId);
        messageCache.put(m.getMsgid(), m);
        // The tab title is the topic's name, or its id when the topic is unknown. The message
        // subject becomes the tab's tooltip.
        tabbedPane.addTab(topic == null ? topicId : topic.getName(), null, null, m.getSubject());
    }

    private void removeTab(int index) {
        // The cache entry is removed while the id can still be read at this index.
        messageCache.remove(messageIds.elementAt(index));
        messageIds.removeElementAt(index);
        topicIds.removeElementAt(index);
        tabbedPane.removeTabAt(index);
    }

    /** Selects the tab by steps after (or, negative, before) the selected one, round. */
    private void selectTab(int steps) {
        int count = tabbedPane.getTabCount();
        // Example: 4 tabs, tab 0 selected, steps -1 gives (0 - 1 + 4) % 4 = 3. With one tab or
        // none, nothing changes.
        if (count > 1)
            tabbedPane.setSelectedIndex((tabbedPane.getSelectedIndex() + steps + count) % count);
    }

    private Message selectedMessage() {
        int index = tabbedPane.getSelectedIndex();
        // No selected tab gives null.
        return index < 0 ? null : (Message) messageCache.get(messageIds.elementAt(index));
    }

    /** Shows the selected tab's message: its page when it is a URL, else its HTML. */
    private void showSelected() {
        updateUnread(this);
        Message m = selectedMessage();
        // A fresh document is used each time, so the previous message's content does not remain.
        view.setDocument(view.getEditorKit().createDefaultDocument());
        if (m == null)
            return;
        ChannelContent content = m instanceof TopicMsg
            ? new ChannelContent((TopicMsg) m) : new ChannelContent((QueueMsg) m);
        view.setBackground(content.getBackgroundColor());
        if (content.hasUrl()) {
            PageLoader.setPageFromUrl(view, content.getUrl());
        } else {
            try {
                ((HTMLDocument) view.getDocument()).setBase(new File(ClientFiles.topicMessages).toURI().toURL());
            } catch (Exception e) {
                AppConfig.log("NewsWindow: " + e);
            }
            view.setText(content.getHtml());
        }
        // The view returns to the top of the message.
        view.setCaretPosition(0);
    }

    private void onAction(Object item) {
        int index = tabbedPane.getSelectedIndex();
        // Actions on a message need a selected tab (index >= 0); otherwise they do nothing.
        if (item == closeTabItem && index >= 0) {
            removeTab(index);
        } else if (item == closeOtherTabsItem && index >= 0) {
            // The walk goes backwards, so the removals do not shift the indexes still to be
            // visited.
            for (int i = tabbedPane.getTabCount() - 1; i >= 0; i--) {
                if (i != index)
                    removeTab(i);
            }
        } else if (item == nextTabItem) {
            selectTab(1);
        } else if (item == previousTabItem) {
            selectTab(-1);
        } else if (item == closeAllTabsItem) {
            // Tab 0 is removed repeatedly until none remain.
            while (tabbedPane.getTabCount() > 0)
                removeTab(0);
        } else if (item == closeWindowItem) {
            dispose();
        } else if (item == propertiesItem && index >= 0) {
            MessageActions.showProperties(selectedMessage());
        } else if (item == saveItem && index >= 0) {
            // The saved HTML is taken from the view, so it is what is shown, not the raw message.
            File f = FileChooser.chooseSaveFile(this, selectedMessage().getSubject(), ".html", bundle.getString("HTML_Files"));
            if (f != null)
                FileUtility.save(f, HtmlSourceUtil.getHtml(view), ClientConfig.encoding);
        } else if (item == deleteItem && index >= 0) {
            deleteMessage(index);
        } else if ((item == replyItem || item == startChatItem) && index >= 0) {
            // Reply and Start Chat do the same thing: they open a chat with the message's sender.
            iIM.startChat(new iIMUser[] { PrincipalUtil.getSender(selectedMessage()) });
        } else if (item == forwardItem && index >= 0) {
            iIM.forward(selectedMessage());
        } else if (item == sendMessageItem || item == sendAlertItem || item == sendPollItem) {
            // Send Message and Send Alert both send an alert; only Send Poll passes true.
            iIM.sendAlert(item == sendPollItem, null);
        } else if (item == sendFileItem) {
            File file = FileChooser.chooseFile(this, null, null, bundle.getString("ChooserDialog_title"),
                    bundle.getString("btnAttach_text"), bundle.getString("btnAttach_text_M"));
            if (file != null)
                iIM.sendAlert(false, file);
        } else if (item == addContactItem) {
            // The picker is modal, so this call returns once it is closed.
            ContactPickerDialog picker = new ContactPickerDialog(this, new Vector(), true);
            picker.setModal(true);
            picker.setVisible(true);
        }
    }

    /** Deletes the tab's message from its topic on the server and in the client. */
    private void deleteMessage(int index) {
        // The message comes from the selected tab, so callers must pass the selected index.
        Message m = selectedMessage();
        String topicId = (String) topicIds.elementAt(index);
        try {
            // The server deletes first. The client copy and the tab go only if that succeeds;
            // otherwise the error is shown and the tab stays.
            AppConfig.session.delMsg(TopicManager.getTopic(topicId), m);
            TopicManager.removeTopicMessage(topicId, m);
            removeTab(index);
        } catch (Exception e) {
            FrameRegistry.showError(e.getMessage());
        }
    }

    private static JMenuItem item(String key, ActionListener l) {
        // The bundle key supplies the item's text.
        return ComponentFactory.createMenuItem(l, bundle, key, null, null);
    }
}
