/*
 * A Runnable that animates a popup window. It grows the window's current size in fixed steps,
 * pauses for the window's display time, then sets the size to 1x1 and hides the window. Each size
 * change is followed by a repaint queued on the event thread through invokeLater. The loops check
 * the popup's shown flag, so clearing that flag ends the animation early. At the end the flag is
 * cleared and the window is hidden but not disposed.
 */
package unnamed;

import javax.swing.SwingUtilities;

final class WindowAnimator implements Runnable
{
    private long lastUpdateTime;
    private final int stepSize;
    private final int initialSize;
    private PopupRepainter repaintTask;
    private final unnamed.PopupWindow window;

    WindowAnimator(PopupWindow wind){
        window = wind;
        lastUpdateTime = 0L;
        // Each step adds 12 pixels to each dimension that is still below its target.
        stepSize = 12;
        initialSize = 12;
        repaintTask = new PopupRepainter(window);
    }

    public final void run()
    {
        // The loop ends once currentWidth and currentHeight have reached the popup size.
        boolean isExpanding = true;

        // if window is shown
        while(isExpanding && PopupWindow.isShownOf(window))
        {
            try
            {
                // This is the pause between steps; an interruption only cuts the pause short.
                Thread.sleep(PopupWindow.getFadeDelay());
            }catch(Exception t){}

            // Expansion ends once both dimensions have reached the popup size.
            if((window.currentWidth >= PopupWindow.popupSizeOf(window).width) && (window.currentHeight >= PopupWindow.popupSizeOf(window).height))
                isExpanding = false;
            else
                expand(false);

            try
            {
                Thread.sleep(PopupWindow.getFadeDelay());
            }catch(Exception t){}

            expand(true);
        }

        // sleep a while once to show the window
        if(PopupWindow.isShownOf(window)){
                try
                {
                    // The window stays at full size for its display time, but only while it is
                    // still shown.
                    Thread.sleep(window.displayTime);
                }catch(Exception t){}
        }

        boolean isContracting = false;
        // contract while window is shown and isContracting is up
        while(isContracting && PopupWindow.isShownOf(window)){
            try
            {
                Thread.sleep(PopupWindow.getFadeDelay());
            }catch(Exception t){}

            if((window.currentWidth > 5) && (window.currentHeight > 5))
                contract();
            else
                isContracting = false;
        }

        // The size is reset to 1x1 before the final repaint and hide.
        window.currentWidth = 1;
        window.currentHeight = 1;

        SwingUtilities.invokeLater(repaintTask);

        // Only hidden, so the same window can be shown again.
        window.setVisible(false); //don't destroy
        PopupWindow.setShownOf(window, false);
    }

    private final void expand(boolean flag)
    {
        // Because each step adds a fixed amount, a dimension can overshoot its target: a width of
        // 96 aiming at 100 becomes 108.
        if(window.currentWidth < PopupWindow.popupSizeOf(window).width)
            window.currentWidth += stepSize;

        if(window.currentHeight < PopupWindow.popupSizeOf(window).height)
            window.currentHeight += stepSize;

        SwingUtilities.invokeLater(repaintTask);
    }

    private final void contract(){
        if(window.currentWidth > 5)
            window.currentWidth -= stepSize;
        if(window.currentHeight > 5)
            window.currentHeight -= stepSize;

        SwingUtilities.invokeLater(repaintTask);
    }
}
