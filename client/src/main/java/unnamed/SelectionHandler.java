/*
 * Keeps ChatPanel's add and delete buttons in step with the buddy list's selection, then clears
 * the group list selection so a change in the buddy list deselects the group list.
 */
package unnamed;

import com.meltatra.im.net.DestinationAccessControlList;

import java.util.Arrays;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionHandler 
  implements javax.swing.event.ListSelectionListener 
{
    
    private final ChatPanel owner;
    
    SelectionHandler(ChatPanel caller) 
    {
        owner = caller;
    }
    
    /**
    * <b>valueChanged</b>
    * <b>Description: Enable/disable appropriate controls
    */
    public final void valueChanged(ListSelectionEvent e) 
    {
        // Events that are still adjusting are skipped; the buttons update once the selection
        // settles.
        if (e.getValueIsAdjusting() == true) return;        
        // Delete starts disabled each time and is enabled below only when every check passes.
        owner.deleteButton.setEnabled(false);
        // Add depends only on the contact permission, not on the selection.
        if(AccessControl.canAddContacts())
        {
            owner.addButton.setEnabled(true);
        }
        else
        {
            owner.addButton.setEnabled(false);
        }    
        if (!owner.buddyList.isSelectionEmpty()) 
        {            
            // A single item needs to differ from TopicManager.alertsLabel and have WRITE access.
            if (owner.buddyList.getSelectedIndices().length == 1) 
            {
                ChatPanel.setMultipleSelection(owner, false);
                // A single selected TopicManager.alertsLabel never enables delete.
                if (!owner.buddyList.getSelectedValue().equals(TopicManager.alertsLabel)) 
                {
                    if(owner.hasAccess(owner.buddyList, DestinationAccessControlList.WRITE)) 
                    {
                        owner.deleteButton.setEnabled(true);
                    }
                    
                    // This check has an empty body, so the result of the MANAGE check is unused.
                    if(owner.hasAccess(owner.buddyList, DestinationAccessControlList.MANAGE))
                        ;
                }
            } 
            else if (Arrays.asList(owner.buddyList.getSelectedValues()).indexOf(TopicManager.alertsLabel) == -1) 
            {
                // Several items: delete needs none of them to be the alerts label and WRITE
                // access.
                if (owner.hasAccess(owner.buddyList, DestinationAccessControlList.WRITE)) 
                {
                    owner.deleteButton.setEnabled(true);
                }
                
                if (owner.hasAccess(owner.buddyList, DestinationAccessControlList.MANAGE))
                    ;
            }
        }
        
        // clear the group list selection
        owner.groupList.clearSelection();
    }
}
