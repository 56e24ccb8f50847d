package unnamed;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JPopupMenu;

/**
 * Context menu of the chat, transcript and topic windows, shown at a point of a component.
 */
public class PopupMenu extends JPopupMenu
{
    public final void showAt(Component invoker, Point point)
    {
        // This calls the inherited int-coordinate show. The Point overload below delegates here,
        // so the two methods do not recurse.
        show(invoker, point.x, point.y);
    }

    public final void show(Component invoker, Point point)
    {
        showAt(invoker, point);
    }
}
