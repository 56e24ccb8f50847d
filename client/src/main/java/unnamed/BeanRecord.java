package unnamed;

import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.EventListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

/**
 * Pairs one UI component with the event listener the bean factory returns for the container, and
 * exposes that listener's label, image, icon and tooltip to callers.
 */
public class BeanRecord
{

    /*
    * Reference to the item's event listener
    * responsible for all actions performed on 
    * the item.
    */
    public MessengerEventListener eventListener = null;
    
    /*
    * Reference to the listener proxy object
    * This is the object that bridges between
    * registrable UI component and invocable listener object.
    * This object implements ActionListener, or ItemListener
    * as needed.
    */
    public EventListener listener = null;
    
    /* 
    * Reference to the action listener used 
    * by this proxy.
    */
    public ActionListener actionListener = null;
    
    /* 
    * Reference to the item listener used 
    * by this proxy.
    */
    public ItemListener itemListener = null;
    
    /**
    *Reference to the component that this
    *proxy action is managing.
    */
    public Component component = null;
    
    /**
     * Public and read again by detachListener, so replacing beanFactory after construction changes
     * which factory is asked to remove the listener.
     */
    public MessengerContainer container;
    public MessengerBeanFactory beanFactory;
    
    /**
     * The factory is called during construction, so making a record already registers interest
     * with it. The component reacts only after attachListener is called.
     */
    public BeanRecord(MessengerContainer container, 
                            MessengerBeanFactory beanFactory,
                            Component component)
    {
        this.container = container;
        this.beanFactory = beanFactory;
        
        // Stored as given. Only a JButton or JToggleButton gets the proxy in attachListener; any
        // other component is only enabled or disabled.
        this.component = component;
        
        // The factory is called once here, so every later method works on this one listener; it
        // may be null, and the getters then return null.
        this.eventListener = this.beanFactory.getEventListener(this.container);
    }
    
    /**
    *Attach the registered listener.
    */
    public final void attachListener()
    {
        // With no registered listener nothing is attached, and the listener field stays null.
        if (eventListener != null)
        {            
            //Create a listener proxy based on the
            //registered listener.
            listener = new ListenerProxy(this, eventListener);
            
            //If we have a registered listener then set it on the 
            //registered component.
            if (eventListener instanceof ActionListener && component instanceof JButton)
            {
                ((JButton)component).addActionListener((ActionListener)listener);
            }
            else if (eventListener instanceof ItemListener && component instanceof JToggleButton)
            {          
                ((JToggleButton)component).addItemListener((ItemListener)listener);
            }
        }
    }
    
    /**
    *Detach the registered listener.
    */
    public final void detachListener()
    {
        //Remove the listener proxy. 
        if (component instanceof JButton)
        {
            ((JButton)component).removeActionListener((ActionListener)listener);
        }
        else if (component instanceof JToggleButton)
        {
            ((JToggleButton)component).removeItemListener((ItemListener)listener);
        }
        
        // This runs even when no listener was attached, so the factory is asked to remove whatever
        // eventListener holds, null included.
        this.beanFactory.removeEventListener(this.eventListener);
    }
    
    /*=============************===============************===============************
    *                                   PROXIED API
    *=============************===============************===============************=*/
    /**
    * <b>enableComponent</b>
    * <b>Description: Enables the managed component.
    */
    public final void enableComponent() { component.setEnabled(true); }
    
    
    /**
    *<b>disableComponent</b>
    *<b>Description: Disables the managed component.
    */
    public final void disableComponent() { component.setEnabled(false); }
    
    
    /**
    *Return the text to display for this element.
    *This is from the registered bean element.
    *@return String the value
    */
    public final String getLabel() 
    {    
        // Each getter reads through to the listener on every call, so a changed value shows up
        // without rebuilding this object.
        if (eventListener != null)
        {
            return eventListener.getLabel(); 
        }
        
        return null;
    }
    
    /**
    *Return the name of the image to display for this element.
    *This is from the registered bean element.
    *@return String the value
    */
    public final String getImage()
    {
        if (eventListener != null)
        {
            // For the archive bean this is ArchiveBeanFactory.ICON_PATH.
            return eventListener.getImage(); 
        }
        
        return null;
    }
    
    /**
    *Return the icon to display for this element.
    *This is from the registered bean element.
    *@return ImageIcon the value
    */
    public final ImageIcon getIcon()
    {
        // The debug text is built even when debugging is off, because the concatenation happens
        // before AppConfig.debug checks the flag.
        if (eventListener != null)
        {
            // The debug call and the return each call getIcon, so the listener is asked twice per
            // lookup.
            AppConfig.debug("MBeanRecord.getIcon(): returning: " + 
                        eventListener.getIcon());
            
            return eventListener.getIcon(); 
        }
        
        return null;
    }
    
    /**
    *Return the tool tip text to use
    *This is from the registered bean element.
    *@return String the value
    */
    public final String getToolTipText()
    {
        if (eventListener != null)
        {
            // As in getIcon, the listener's tooltip getter runs twice when this path is taken.
            AppConfig.debug("MBeanRecord.getToolTipText(): returning: " + 
                        eventListener.getToolTipText());
            
            // For the archive bean this is the communicator bundle's iconArchive_toolTipText.
            return eventListener.getToolTipText(); 
        }
        
        // Returned when the factory gave no listener for the container.
        return null;
    }
}
