package unnamed;

/**
 * Sizes a popup window to its current width and height and repaints it; run on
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
        // The size fields are read when this runs, so every queued repainter applies the latest
        // size, not the size at the time it was queued.
        window.setSize(window.currentWidth, window.currentHeight);
        window.validate();
        window.repaint();
    }
}
