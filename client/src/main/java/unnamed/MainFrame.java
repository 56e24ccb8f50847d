package unnamed;

import java.awt.Frame;

import javax.swing.JFrame;

/**
 * The client's top-level frame: the login dialog is one, and it is the frame the client
 * (ChatClient) and the topic windows are owned by. prepareForShow readies it to be shown
 * again; subclasses add their own steps and call it.
 */
public class MainFrame extends JFrame {

    /** An iconified frame is restored, so that showing it brings it before the user. */
    public void prepareForShow() {
        // getState reports only NORMAL or ICONIFIED, so a maximized frame keeps its extended
        // state.
        if (getState() == Frame.ICONIFIED)
            setState(Frame.NORMAL);
    }
}
