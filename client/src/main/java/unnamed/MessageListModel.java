package unnamed;

import com.meltatra.im.net.Message;

import javax.swing.AbstractListModel;

/**
 * Lists the subjects of the owner's messages, reading the owner's live message vector on every
 * call.
 */
class MessageListModel extends AbstractListModel {
    
    /**
     * The instance of ChatPanel to access the internals of ChatPanel.
     **/
    private final ChatPanel owner;
    
    /**
     * The constructor.
     * @param owner The instance of ChatPanel to access the internals of ChatPanel.
     **/
    MessageListModel(final ChatPanel owner) {
        super();
        this.owner = owner;
    }
    
    /**
     * @see ListModel#getSize()
     **/
    public final int getSize() {
        return ChatPanel.getMessages(owner).size();
    }
    
    /**
     * @see ListModel#getElementAt(int)
     **/
    public final Object getElementAt(final int index) {
        return ((Message)ChatPanel.getMessages(owner).elementAt(index)).getSubject();
    }
    
    /**
     * Notifies the list's listeners that its contents changed.
     **/
    public final void refresh() {
        // Reports only index range 0..0 as changed, so views may not redraw rows past the first.
        fireContentsChanged(owner.messageList, 0, 0);
    }
} // class MessageListModel
