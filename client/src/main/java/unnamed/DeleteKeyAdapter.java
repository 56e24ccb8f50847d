/*
 * Deletes the selected entries of a ListPanel's list when Delete is pressed while that list is the
 * event source; other keys and other sources do nothing.
 */
package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class DeleteKeyAdapter extends KeyAdapter {

        private final ListPanel owner;

        DeleteKeyAdapter(ListPanel owner) {
            this.owner = owner;
        }

        public final void keyPressed(KeyEvent event) {
            if (event.getSource() == ListPanel.listOf(owner)) {
                if (event.getKeyCode() == KeyEvent.VK_DELETE) {
                    ListPanel.deleteSelected(owner);
                }
            }
        }
    }
