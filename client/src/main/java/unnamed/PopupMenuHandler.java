/*
 * Mouse and popup listener for a news window whose tabs run parallel to the window's list of
 * message ids. A mouse release on the tabs marks the selected tab's message as read. The popup
 * menu is emptied and rebuilt each time it opens, from the selected message, the window's
 * restricted flag, client feature switches and preferences, and emptied again when it closes.
 */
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

class PopupMenuHandler extends MouseAdapter implements PopupMenuListener
{
    
    private final NewsWindow owner;
    
    
    PopupMenuHandler(NewsWindow newsWindow){
        
        owner = newsWindow;
        
    }
    
    
    public final void mousePressed(MouseEvent e){
        
        // The popup is checked on both press and release, because platforms report the popup
        // trigger on different events; with no tabs, as on release, no popup is shown.
        if(NewsWindow.getMessageIds(owner).size() == 0)return;
        showPopupIfTriggered(e);
        
    }
    
    
    public final void mouseReleased(MouseEvent e){
        
        // The message ids are indexed like the tabs, so the selected tab index picks its message's
        // id.
        if(NewsWindow.getMessageIds(owner).size() == 0)return;
        String uid = (String)NewsWindow.getMessageIds(owner).elementAt(owner.tabbedPane.getSelectedIndex());
        // Removing the id from the shared unread list marks that message as read; updateUnread
        // then refreshes the window's unread display.
        NewsWindow.getUnreadIds().removeElement(uid);
        NewsWindow.updateUnread(owner);
        showPopupIfTriggered(e);
        
    }
    
    
    private final void showPopupIfTriggered(MouseEvent e){
        
        // A right-button click also counts as a trigger, not only the platform's popup trigger.
        if(SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger())
            NewsWindow.getPopup(owner).showAt(e.getComponent(), new Point(e.getX(), e.getY()));
        
    }
    
    
    public final void popupMenuCanceled(PopupMenuEvent e){}
    
    public final void popupMenuWillBecomeInvisible(PopupMenuEvent e){
        
        // Empties the menu so that the next opening starts from nothing; popupClosed then lets the
        // window react.
        NewsWindow.getPopup(owner).removeAll();
        NewsWindow.getPopup(owner).revalidate();
        NewsWindow.popupClosed(owner);
        
    }
    
    
    public final void popupMenuWillBecomeVisible(PopupMenuEvent e){
        
        // Rebuilt on every opening, so the items always match the current tab, message and
        // settings.
        NewsWindow.getPopup(owner).removeAll();
        NewsWindow.getPopup(owner).revalidate();
        
        // A restricted window gets no tab-management items; the per-tab items also need the tab
        // pane to be visible.
        if(!NewsWindow.isRestricted(owner)){
            
            if(owner.tabbedPane.isVisible()){
                
                NewsWindow.getPopup(owner).add(NewsWindow.getCloseTabItem(owner));
                NewsWindow.getPopup(owner).add(NewsWindow.getCloseOtherTabsItem(owner));
                NewsWindow.getPopup(owner).add(NewsWindow.getNextTabItem(owner));
                NewsWindow.getPopup(owner).add(NewsWindow.getPreviousTabItem(owner));
                
            }
            
            NewsWindow.getPopup(owner).add(NewsWindow.getCloseAllTabsItem(owner));
            
        }
        
        NewsWindow.getPopup(owner).addSeparator();
        int index = owner.tabbedPane.getSelectedIndex();
        // If no message is found for the selected tab, reply and forward are left out, and the
        // rest of the menu is built.
        Message message = TopicManager.getTopicMessage((String)NewsWindow.getMessageIds(owner).elementAt(index), NewsWindow.getMessageCache(owner));
        
        if(message != null){
            
            if(ClientState.repliesEnabled){
                
                // Any message that is not a TopicMsg is treated as a QueueMsg here.
                if(message instanceof TopicMsg){
                    
                    if(((TopicMsg)message).isReplyAllowed()){
                        
                        NewsWindow.getPopup(owner).add(NewsWindow.getReplyItem(owner));
                        NewsWindow.getPopup(owner).addSeparator();
                        
                    }
                    
                }else
                    if(((QueueMsg)message).isReplyAllowed()){
                    
                    NewsWindow.getPopup(owner).add(NewsWindow.getReplyItem(owner));
                    NewsWindow.getPopup(owner).addSeparator();
                    
                    }
                
            }
            
            NewsWindow.getPopup(owner).add(NewsWindow.getForwardItem(owner));
            
        }
        
        if(!NewsWindow.isRestricted(owner)){
            
            NewsWindow.getPopup(owner).add(NewsWindow.getSaveItem(owner));
            NewsWindow.getPopup(owner).addSeparator();
            
        }
        
        // Delete is offered for every tab except the one titled with the alerts label.
        if(!owner.tabbedPane.getTitleAt(index).equals(TopicManager.alertsLabel))
            NewsWindow.getPopup(owner).add(NewsWindow.getDeleteItem(owner));
        
        if(!NewsWindow.isRestricted(owner)){
            
            NewsWindow.getPopup(owner).add(NewsWindow.getSendMessageItem(owner));
            NewsWindow.getPopup(owner).add(NewsWindow.getSendAlertItem(owner));
            
            if(ClientState.pollsEnabled)
                NewsWindow.getPopup(owner).add(NewsWindow.getSendPollItem(owner));
            
            NewsWindow.getPopup(owner).add(NewsWindow.getStartChatItem(owner));
            
            if(ClientState.fileTransferEnabled)
                NewsWindow.getPopup(owner).add(NewsWindow.getSendFileItem(owner));
            
        }
        
        // Adding a contact also needs a writable contact list.
        if(!NewsWindow.isRestricted(owner) && !(Preferences.isContactListReadOnly(PreferenceStore.getCurrent())))
            NewsWindow.getPopup(owner).add(NewsWindow.getAddContactItem(owner));
        
        NewsWindow.getPopup(owner).addSeparator();
        // Properties is added in every case, restricted or not.
        NewsWindow.getPopup(owner).add(NewsWindow.getPropertiesItem(owner));
        
        if(!NewsWindow.isRestricted(owner))
            NewsWindow.getPopup(owner).add(NewsWindow.getCloseWindowItem(owner));
        
    }
    
}
