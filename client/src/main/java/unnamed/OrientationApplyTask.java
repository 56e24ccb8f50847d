package unnamed;

import java.awt.Component;

/**
 * Applies the current orientation to a component on the event thread
 * (ComponentUtil.applyOrientationLater).
 */
class OrientationApplyTask implements Runnable {

    private Component component;

    OrientationApplyTask(Component component) {
        this.component = component;
    }

    public void run() {
        // The task does not check which thread runs it.
        ComponentUtil.applyCurrentOrientation(component);
    }
}
