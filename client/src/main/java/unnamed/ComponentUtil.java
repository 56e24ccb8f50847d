/*
 * Keeps one process-wide component orientation, seeded from the default locale, and pushes it down
 * Swing component trees. applyOrientation sets the orientation on a component and recurses through
 * its children, walking a JMenu's menu components instead of its container children.
 * setOrientation and flipOrientation change only the stored value; existing components follow it
 * only when applyCurrentOrientation or applyOrientationLater is called on them.
 */
package unnamed;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

public class ComponentUtil {
    private static ComponentOrientation currentOrientation =
                                    ComponentOrientation.getOrientation(Locale.getDefault());

    private static boolean debug = false;

    public static final void setOrientation(ComponentOrientation o) {
		// A null orientation is ignored and the previous one kept.
		if(o == null) {
			return;
		}
        currentOrientation = o;
    }

    public static final boolean isLeftToRight() {
        return currentOrientation.isLeftToRight();
    }

    public static final void applyOrientationLater(Component comp) {
        // The walk is queued on the Swing event thread, so this may be called from any thread.
        SwingUtilities.invokeLater(new OrientationApplyTask(comp));
    }

    /**
     * Gives a new text pane the current orientation.
     */
    public static final void install(JTextPane pane) {
        applyCurrentOrientation(pane);
    }

    /**
     * The traversal keys (Tab, Shift-Tab) no longer move the focus out of the component.
     */
    public static final void disableFocusTraversal(Component comp) {
        comp.setFocusTraversalKeysEnabled(false);
    }

    public static final void applyCurrentOrientation(Component comp) {
        // Compares by reference against the shared ComponentOrientation constants; when the root
        // already matches, its whole subtree is skipped.
        if (! (comp.getComponentOrientation() == currentOrientation)) {
            applyOrientation(comp, currentOrientation);
        }
    }

    public static final void applyOrientation(Component comp, ComponentOrientation o) {
		debugLog("Orientation.apply(): class: " + comp.getClass().getName());
        comp.setComponentOrientation(o);
        // A menu's items are reached through getMenuComponent rather than as ordinary children,
        // and the return stops the general container walk from also running for it.
        if (comp instanceof JMenu) {
            JMenu menu = (JMenu)comp;
            for (int idx = 0, size = menu.getMenuComponentCount(); idx < size; idx++) {
                applyOrientation(menu.getMenuComponent(idx), o);
            }
            return;
        }
        if (comp instanceof Container) {
            Container  container = (Container)comp;
            for (int idx = 0, size = container.getComponentCount(); idx < size; idx++) {
                applyOrientation(container.getComponent(idx), o);
            }
        }
    }

    public static final void flipOrientation() {
        if (isLeftToRight()) {
            setOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        } else {
            setOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        }
    }

    public static final void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    private final static void debugLog(String mesg) {
        if (! debug) {
            return;
        }
    }
}
