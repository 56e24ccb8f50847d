/*
 * A drop-target listener that accepts only drags and drops whose action includes move, and passes
 * dropped file lists to a callback. dragEnter and dropActionChanged reject a drag without the move
 * bit. drop accepts it as a move, walks every data flavor offered, and hands each Java file-list
 * flavor's list to target.onFilesDropped before reporting the drop complete.
 */
package unnamed;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.JList;

/**
 * Handle file drag&drop
 */

class FileDropListener implements DropTargetListener {
    
    private JList list;
    
    /**
     * Receives each dropped file list.
     */
    private final Callback target;
    
    public FileDropListener(Callback target, JList list) {
        this.target = target;
        this.list = list;
    }
    
    /**
     * When the move bit is present nothing is called, and the drag goes on.
     */
    public final void dragEnter(DropTargetDragEvent e) {
        if (!isDragAccepted(e)) {
            e.rejectDrag();
            return;
        }
    }
    
    public final void dragExit(DropTargetEvent e) {
    }
    
    public final void dragOver(DropTargetDragEvent e) {
    }
    
    public final void dropActionChanged(DropTargetDragEvent e) {
        if (!isDragAccepted(e)) {
            e.rejectDrag();
            return;
        }
    }
    
    /**
     * A drop that does not allow a move is rejected. When it does, onFilesDropped is called with
     * the dropped files for each file-list flavor offered.
     */
    public final void drop(DropTargetDropEvent e) {
        if (!isDropAccepted(e)) {
            e.rejectDrop();
            return;
        }
        e.acceptDrop(DnDConstants.ACTION_MOVE);
        Transferable transferable = e.getTransferable();
        DataFlavor[] flavors = transferable.getTransferDataFlavors();
        for (int i = 0; i < flavors.length; i++) {
            DataFlavor flavor = flavors[i];
            AppConfig.debug("MIME type=" + flavor.getMimeType() + '\n');
            // If reading one flavor fails, the error is logged and the loop moves on to the next
            // flavor.
            try {
                if (flavor.equals(DataFlavor.javaFileListFlavor)) {
                    target.onFilesDropped((java.util.List) transferable.getTransferData(flavor));
                }
            } catch (Exception ex) {
                AppConfig.debug("Error: " + ex + '\n');
            }
        }
        e.dropComplete(true);
    }
    
    /**
     * Tests the ACTION_MOVE bit, so COPY_OR_MOVE is accepted and COPY alone is rejected.
     */
    public final boolean isDragAccepted(DropTargetDragEvent e) {
        return (e.getDropAction() & DnDConstants.ACTION_MOVE) != 0;
    }
    
    public final boolean isDropAccepted(DropTargetDropEvent e) {
        return (e.getDropAction() & DnDConstants.ACTION_MOVE) != 0;
    }
}
