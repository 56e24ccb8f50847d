package unnamed;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base of the client's dialogs: a dialog owned by a frame of the client.
 */
public class BaseDialog extends JDialog {

    public BaseDialog(Frame owner) {
        // The dialog belongs to the given frame.
        super(owner);
    }
}
