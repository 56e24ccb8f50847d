/*
 * Supplies an archiving add-in to the messenger desktop: each chat-session container gets its own
 * new ArchiveEventListener, the bean declares the chat and both alert locations, and each
 * preferences request builds a new panel.
 */
package unnamed;

import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.desktop.MessengerPreferencesPanel;

public class ArchiveBeanFactory extends MessengerBeanFactory {

    public static final String ICON_PATH = "/com/meltatra/im/client/images/Archive_16.gif";

    public ArchiveBeanFactory() {
        AppConfig.debug("ArchiveBean.ArchiveBean(): Creating new instance of ArchiveBean");
    }

    public final MessengerEventListener getEventListener(MessengerContainer source) {
        AppConfig.debug(source.getClass().getName() + " called ArchiveBean.getEventListener");
        if (source instanceof ChatSession) {        	
            return new ArchiveEventListener(this, source);
        }

        // Any other container type gets null, meaning no listener for it.
        return null;
    }

    public final void removeEventListener(MessengerEventListener listener) {
    }

    public final int getLocations() {
        // The three location flags are ORed into one bit mask.
        return MessengerBeanFactory.MBEAN_LOCATION_CHAT | MessengerBeanFactory.MBEAN_LOCATION_COMPOSE_ALERT | MessengerBeanFactory.MBEAN_LOCATION_RECEIVE_ALERT;
    }


    public final MessengerPreferencesPanel getPreferencesPanel() {
    	return new ArchivePreferencesPanel();
	}
}
