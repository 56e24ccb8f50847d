package unnamed;

/**
 * Sizes a popup window to its current margin (width) and padding (height) and repaints it; run on
 * the event thread while the window grows.
 */
class PopupRepainter implements Runnable
{
    private final PopupWindow window;

    PopupRepainter(PopupWindow window)
    {
        this.window = window;
    }

    public final void run()
    {
        window.setSize(window.margin, window.padding);
        window.validate();
        window.repaint();
    }
}
