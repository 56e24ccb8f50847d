/*
 * Before the format menu opens, syncs its items with the style at the current chat window's text
 * pane. The bold, italic and underline items take the pane's flags. In the color and font-size
 * menus, the item whose action name encodes the pane's current value is selected. Cancel and
 * deselect events need no work.
 */
package unnamed;

import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class FormatMenuListener implements MenuListener
{
    
    private final TabbedChatFrame owner;
    
    
    FormatMenuListener(TabbedChatFrame owner){
        
        this.owner = owner;
        
    }
    
    
    public final void menuCanceled(MenuEvent e){
    }
    
    
    public final void menuDeselected(MenuEvent e){
    }
    
    
    public final void menuSelected(MenuEvent e){
        
        JTextPane pane = TabbedChatFrame.getWindowManager(owner).getCurrentWindow().getChatPanel().getEditorPanel().getTextPane();
        // With no text pane, every item keeps its previous state.
        if(pane == null)return;
        
        TabbedChatFrame.getBoldItem(owner).setSelected(StyleUtil.isBold(pane));
        TabbedChatFrame.getItalicItem(owner).setSelected(StyleUtil.isItalic(pane));
        TabbedChatFrame.getUnderlineItem(owner).setSelected(StyleUtil.isUnderline(pane));
        
        // menu actions are named after the value they apply, e.g. "foreground-color-ff0000"
        String colorString = Integer.toHexString(StyleUtil.getForeground(pane).getRGB()).substring(2);
        // For an opaque red foreground, getRGB gives 0xffff0000, whose hex is "ffff0000"; dropping
        // the first two characters (the alpha byte) leaves "ff0000".
        String targetName = new StringBuffer().append("foreground-color-").append(colorString).toString();
        
        // Only the first item whose name matches is selected; with no match, no color item is
        // touched.
        for(int index = 0;index < TabbedChatFrame.getColorMenu(owner).getItemCount();index++){
            
            if(((String)((JRadioButtonMenuItem)TabbedChatFrame.getColorMenu(owner).getItem(index)).getAction().getValue("Name")).equals(targetName)){
                
                ((JRadioButtonMenuItem)TabbedChatFrame.getColorMenu(owner).getItem(index)).setSelected(true);
                break;
                
            }
            
        }
        
        // Font-size names follow the same pattern; for example, size 12 gives "font-size-12".
        targetName = new StringBuffer().append("font-size-").append(StyleUtil.getFontSize(pane)).toString();
        
        for(int index = 0;index < TabbedChatFrame.getFontSizeMenu(owner).getItemCount();index++){
            
            if(((String)((JRadioButtonMenuItem)TabbedChatFrame.getFontSizeMenu(owner).getItem(index)).getAction().getValue("Name")).equals(targetName)){
                
                ((JRadioButtonMenuItem)TabbedChatFrame.getFontSizeMenu(owner).getItem(index)).setSelected(true);
                return;
            }
            
        }
        
    }
    
}
