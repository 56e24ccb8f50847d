/*
 * Defers message panel updates while the scrollbar is pressed, then clears the flag and flushes
 * the deferred work on release.
 */
package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class ScrollbarMouseListener
implements MouseListener {

  private final MessagePanel owner;
  ScrollbarMouseListener(MessagePanel _owner)
  {
    owner = _owner;
  }
  public final void mouseClicked(MouseEvent e) {
  }
  public final void mouseEntered(MouseEvent e) {
  }
  public final void mouseExited(MouseEvent e) {
  }
  public final void mousePressed(MouseEvent e) {
    // A press takes only the pending lock, so it waits until any release in progress has finished.
    synchronized(MessagePanel.pendingLockOf(owner)) {
      MessagePanel.setDeferred(owner, true);
    }
  }
  public final void mouseReleased(MouseEvent e) {
    synchronized(MessagePanel.pendingLockOf(owner)) {
      // A release takes the pending lock first and the queue lock second.
      synchronized(MessagePanel.queueLockOf(owner)) {
        MessagePanel.setDeferred(owner, false); // This MUST
        					// be set to false before
        					// flushDeferred() is called
        MessagePanel.flushDeferred(owner);
      }
    }
  }
}
