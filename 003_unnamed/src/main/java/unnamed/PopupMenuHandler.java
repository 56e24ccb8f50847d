package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.TopicMsg;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Rebuilds the tab popup menu each time it opens. Items depend on restricted mode, the selected
 * tab's message and the enabled features.
 */
class PopupMenuHandler extends MouseAdapter implements PopupMenuListener
{
    
    private final TabPopupMenu owner;
    
    
    PopupMenuHandler(TabPopupMenu tabPopupMenu){
        
        owner = tabPopupMenu;
        
    }
    
    
    public final void mousePressed(MouseEvent e){
        
        // The popup is checked on both press and release, because platforms report the popup
        // trigger on different events; with no tabs, as on release, no popup is shown.
        if(TabPopupMenu.getMessageIds(owner).size() == 0)return;
        showPopupIfTriggered(e);
        
    }
    
    
    public final void mouseReleased(MouseEvent e){
        
        // With no tabs, nothing is marked read and no popup is shown, because the method returns
        // before the popup check.
        if(TabPopupMenu.getMessageIds(owner).size() == 0)return;
        // The message ids run parallel to the tab indices.
        String uid = (String)TabPopupMenu.getMessageIds(owner).elementAt(owner.tabbedPane.getSelectedIndex());
        TabPopupMenu.getUnreadIds().removeElement(uid);
        TabPopupMenu.updateUnread(owner);
        showPopupIfTriggered(e);
        
    }
    
    
    private final void showPopupIfTriggered(MouseEvent e){
        
        if(SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger())
            TabPopupMenu.getPopup(owner).showAt(e.getComponent(), new Point(e.getX(), e.getY()));
        
    }
    
    
    public final void popupMenuCanceled(PopupMenuEvent e){}
    
    public final void popupMenuWillBecomeInvisible(PopupMenuEvent e){
        
        // Items are cleared on hide and added again on show, so no stale entries remain between
        // openings.
        TabPopupMenu.getPopup(owner).removeAll();
        TabPopupMenu.getPopup(owner).revalidate();
        TabPopupMenu.popupClosed(owner);
        
    }
    
    
    public final void popupMenuWillBecomeVisible(PopupMenuEvent e){
        
        TabPopupMenu.getPopup(owner).removeAll();
        TabPopupMenu.getPopup(owner).revalidate();
        
        if(!TabPopupMenu.isRestricted(owner)){
            
            if(owner.tabbedPane.isVisible()){
                
                TabPopupMenu.getPopup(owner).add(TabPopupMenu.getCloseTabItem(owner));
                TabPopupMenu.getPopup(owner).add(TabPopupMenu.getCloseOtherTabsItem(owner));
                TabPopupMenu.getPopup(owner).add(TabPopupMenu.getNextTabItem(owner));
                TabPopupMenu.getPopup(owner).add(TabPopupMenu.getPreviousTabItem(owner));
                
            }
            
            TabPopupMenu.getPopup(owner).add(TabPopupMenu.getCloseAllTabsItem(owner));
            
        }
        
        TabPopupMenu.getPopup(owner).addSeparator();
        int index = owner.tabbedPane.getSelectedIndex();
        Message message = TopicManager.getTopicMessage((String)TabPopupMenu.getMessageIds(owner).elementAt(index), TabPopupMenu.getMessageCache(owner));
        
        // Reply and Forward are offered only when the selected tab's message is found in the
        // cache.
        if(message != null){
            
            if(ClientState.repliesEnabled){
                
                // Any message that is not a TopicMsg is cast to QueueMsg.
                if(message instanceof TopicMsg){
                    
                    if(((TopicMsg)message).isReplyAllowed()){
                        
                        TabPopupMenu.getPopup(owner).add(TabPopupMenu.getReplyItem(owner));
                        TabPopupMenu.getPopup(owner).addSeparator();
                        
                    }
                    
                }else
                    if(((QueueMsg)message).isReplyAllowed()){
                    
                    TabPopupMenu.getPopup(owner).add(TabPopupMenu.getReplyItem(owner));
                    TabPopupMenu.getPopup(owner).addSeparator();
                    
                    }
                
            }
            
            TabPopupMenu.getPopup(owner).add(TabPopupMenu.getForwardItem(owner));
            
        }
        
        if(!TabPopupMenu.isRestricted(owner)){
            
            TabPopupMenu.getPopup(owner).add(TabPopupMenu.getSaveItem(owner));
            TabPopupMenu.getPopup(owner).addSeparator();
            
        }
        
        // The alerts tab never offers Delete.
        if(!owner.tabbedPane.getTitleAt(index).equals(TopicManager.alertsLabel))
            TabPopupMenu.getPopup(owner).add(TabPopupMenu.getDeleteItem(owner));
        
        if(!TabPopupMenu.isRestricted(owner)){
            
            TabPopupMenu.getPopup(owner).add(TabPopupMenu.getSendMessageItem(owner));
            TabPopupMenu.getPopup(owner).add(TabPopupMenu.getSendAlertItem(owner));
            
            if(ClientState.pollsEnabled)
                TabPopupMenu.getPopup(owner).add(TabPopupMenu.getSendPollItem(owner));
            
            TabPopupMenu.getPopup(owner).add(TabPopupMenu.getStartChatItem(owner));
            
            if(ClientState.fileTransferEnabled)
                TabPopupMenu.getPopup(owner).add(TabPopupMenu.getSendFileItem(owner));
            
        }
        
        // Add Contact is hidden in restricted mode and when the contact list is read-only.
        if(!TabPopupMenu.isRestricted(owner) && !(Preferences.isContactListReadOnly(PreferenceStore.getCurrent())))
            TabPopupMenu.getPopup(owner).add(TabPopupMenu.getAddContactItem(owner));
        
        // Properties always appears, after a separator.
        TabPopupMenu.getPopup(owner).addSeparator();
        TabPopupMenu.getPopup(owner).add(TabPopupMenu.getPropertiesItem(owner));
        
        if(!TabPopupMenu.isRestricted(owner))
            TabPopupMenu.getPopup(owner).add(TabPopupMenu.getCloseWindowItem(owner));
        
    }
    
}
