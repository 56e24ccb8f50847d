package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.border.EtchedBorder;

/**
 * This class is used to create a very simple popup window. This
 * window is just an etched border around a JPanel.
 */

public class PopupWindow extends JWindow
{
    /*==================Attributes====================================*/
    private Component content;
    
    /**
     * Kept in a field so dismiss can remove the same instance it added.
     */
    private MouseHandler mouseHandler;
    
    /** The popup's location */
    private Point location;
    
    EtchedBorder border = new EtchedBorder(4, 
        	Color.green.darker(), Color.black);

    private JPanel panel = new JPanel();
    
    /**
     * Exposed only through getFadeDelay(); used by the animator.
     */
    private static long FADE_DELAY = 8;
   
    /** 
    *The initial size of the popup window.
    */
    private Dimension popupSize = new Dimension(200, 45);

    /**
    *Flag to indicate whether the popup window is in 
    *the process of showing.
    */
    private boolean shown = false;
    
    /*
    * Interval in ms, the window will remain visible, after 
    * it is shown.
    */
    public long displayTime = 20000;
    
    int currentWidth = 6;
    int currentHeight = 6;
    
    private boolean hidden = false;

    /** 
    *Construct a new popup windows.
    *@param location the location at which to show this popup window.
    */
    public PopupWindow(javax.swing.JFrame parent, Component component, Point location, Color color)
    {
        this.content = component;
        this.location = location;
        
        getContentPane().setLayout( new GridBagLayout() );
        // The padding of 5 by 26 sets the panel's minimum height no matter how small the content
        // is.
        getContentPane().add(panel, new LayoutConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 5, 26));
    
        panel.setLayout( new GridBagLayout() );
        panel.add(component, new LayoutConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 5, 26));
        
        mouseHandler = new MouseHandler(this, null);
        addMouseListener(mouseHandler);

        // default is invisible - so show it
        showAt();
        
        panel.setBorder(border);
        panel.setBackground( color);
    }
    
    /*==================Public API====================================*/
    /**
    *Make this window hiden, and dispose of it's resources.
    */
    public final void dismiss()
    {
        removeMouseListener(mouseHandler);
        setVisible(false);
        shown = false;
        dispose(); 
    }
    
    /**
    *Show or hide the popup window.
    *@param visible true - popup will be shown; false - popup 
    *will be hidden.
    */
    public final void setVisible(final boolean visible)
    {
        if ( visible)
        {
            hidden = false;
            
            //If the window is showing then do not start a fresh one.
            if ( !shown)
            {
                shown = true;
                new Thread( new WindowAnimator(this)).start();
            }
        }
        else
        {
            shown = false;
            // Shrinking to 1x1 before hiding leaves the animator a starting size if the window is
            // shown again.
            setSize(1, 1);
        }
                
        super.setVisible( visible);  
        
        if ( visible == false)
        {
            // This goes straight to the super hide, because the override below does nothing unless
            // hidden is true.
            super.hide();
        }
        else
        {
            // Validates and then invalidates, so the next layout pass runs again.
            validate();
            invalidate();
        }
        
    }
    
    public final void hide()
    {
        // hidden is set to false on show and never set to true in this class, so this hide does
        // nothing.
        if ( hidden)
            super.hide();
    }
    
    public final void show()
    {
            super.show();
    }

    /**
    *Move the window to its location and show it.
    */
    public final void showAt()
    {
        setLocation( this.location );
        setVisible(true);
    }

    static final boolean isShownOf( PopupWindow w)
    {
        return w.shown;
    }

    static final long getFadeDelay()
    {
        return FADE_DELAY;
    }

    static final Dimension popupSizeOf( PopupWindow w)
    {
        return w.popupSize;
    }

    static final boolean setShownOf( PopupWindow w, boolean shown)
    {
        // Returns its argument so a caller can assign and test in one expression.
        w.shown = shown;
        return shown;
    }
    
}
