package unnamed;

import javax.swing.JPanel;

/** * Derivation of JPanel which causes its components to listen
 * to direction changes.
 */
public class OrientationAwarePanel extends JPanel {


    //
    // Public Method(s)
    //

    public final void addNotify() {
	// Orientation is applied after super.addNotify, once the panel is displayable.
	super.addNotify(); 

	// Make sure the component listens to direction changes
	ComponentUtil.applyCurrentOrientation(this);
    }



    /**
     * This runs on every call, including setVisible(false), so hiding also re-applies orientation.
     * Both overrides are final, so subclasses cannot skip the step.
     */
    public final void setVisible(boolean flag) {
	// Orientation is applied before the panel is shown, so it first appears with the current
	// direction.
	ComponentUtil.applyCurrentOrientation(this);
	super.setVisible(flag);
    }

}
