/*
 * Routes a MessagePanel's transcript menu actions by comparing the event source, by identity, with
 * the panel's view-source, print and save items, which it fetches through static accessors on
 * MessagePanel.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatTranscriptMenuHandler implements ActionListener {
    
    
        
        private final MessagePanel owner;
        
        ChatTranscriptMenuHandler(MessagePanel owner) {
            this.owner = owner;
        }
    
        
        /**
         * invoked when an action occurs.
         */
        public final void actionPerformed(ActionEvent ae) {
            Object source = ae.getSource();

            // Each item is checked in turn and the first identical one runs its action; a source
            // that matches none of the three is ignored.
            if (source == MessagePanel.viewSourceItemOf(owner)) {
                String html = HtmlSourceUtil.getHtml(MessagePanel.editorOf(owner));
                HtmlSourceUtil.showSource(html, "Source");
            } else if (source == MessagePanel.printItemOf(owner)) {
                owner.printContent();
            } else if (source == MessagePanel.saveItemOf(owner)) {
                owner.saveToFile();
            }  
        }// actionPerformed(
}
