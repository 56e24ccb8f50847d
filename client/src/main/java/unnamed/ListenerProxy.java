package unnamed;

import com.sun.im.desktop.MessengerEventListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Stands between a bean element's component and the bean's event listener: the component's
 * action and item events go on to the listener when it takes that kind of event.
 */
class ListenerProxy implements ActionListener, ItemListener {

    private final MessengerEventListener target;

    /** The record is the component's BeanRecord; events need only the bean's listener. */
    ListenerProxy(BeanRecord record, MessengerEventListener target) {
        // The record is not kept; only the target is.
        this.target = target;
    }

    /**
     * The event is dropped when the target does not implement ActionListener.
     */
    public void actionPerformed(ActionEvent e) {
        if (target instanceof ActionListener)
            ((ActionListener) target).actionPerformed(e);
    }

    /**
     * Likewise dropped unless the target implements ItemListener.
     */
    public void itemStateChanged(ItemEvent e) {
        if (target instanceof ItemListener)
            ((ItemListener) target).itemStateChanged(e);
    }
}
