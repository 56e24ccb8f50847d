/*
 * A static registry that loads plugin factory classes, files each factory under the UI locations
 * it asks for, routes incoming messages to listeners, and tracks the components created inside
 * each container. setBeanClassNames must run before loadBeans, or loadBeans has no class names and
 * only calls init on factories already registered. loadBeans instantiates each named class, passes
 * it to registerFactory, and then calls init on every registered factory. registerFactory turns
 * the factory's location bit mask into entries in the location lists. dispatchMessage calls
 * type-specific listeners and then generic ones. createComponent, updateContainer and
 * closeContainer manage per-container BeanRecord lists. All state is held in static collections
 * that every caller shares.
 */
package unnamed;

import com.meltatra.im.net.BaseMessageImpl;
import com.meltatra.im.net.Message;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerMessageListener;

import java.awt.Component;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public final class BeanRegistry
{
    /**
     * Every location key below begins with this prefix.
     */
    public static final String beanPrefix = "mbean.";

    /**
     * Location keys used in locationBeans; registerFactory chooses among them by testing the
     * factory's location bits.
     */
    public static final String communicatorLocation = "mbean.comm";
    public static final String contactsTabLocation =  "mbean.comm.tab.contacts";
    public static final String confsTabLocation = "mbean.comm.tab.confs";

    public static final String chatLocation = "mbean.chat";
    public static final String conferenceLocation = "mbean.conference";

    public static final String pollLocation = "mbean.poll";
    public static final String pollComposeLocation = "mbean.poll.compose";
    public static final String alertLocation = "mbean.alert";
    public static final String alertComposeLocation = "mbean.alert.compose";

    /**
     * Stays null until setBeanClassNames is called; while it is null, loadBeans loads no classes.
     */
    private static String beanClassNames = null;
    /** The class names loadBeans has loaded, each once. */
    private static LinkedList loadedBeans = new LinkedList();

    /**
     * Maps a location key to its factory list; addFactoryToLocation keeps each list free of
     * duplicates.
     */
    private static HashMap locationBeans = new HashMap();
    /**
     * Holds every registered factory in registration order, and init and close run over it;
     * registerFactory adds without checking, so registering the same factory twice lists it twice.
     */
    private static LinkedList beanFactories = new LinkedList();
    /**
     * A Hashtable, so a null container key throws NullPointerException in createComponent,
     * updateContainer and closeContainer.
     */
    private static Hashtable containerComponents = new Hashtable();
    /**
     * Listeners here receive every message, whatever its type; addGenericListener does not check
     * for duplicates, so a listener added twice is called twice.
     */
    private static LinkedList genericListeners = new LinkedList();
    /**
     * Maps a content type to the listeners that receive only messages of that type.
     */
    private static HashMap messageListeners = new HashMap();


    /**
     * A null factory is ignored, and a factory already in the location's list is not added again;
     * the list is created on first use, and any exception is printed, not thrown.
     */
    public static final void addFactoryToLocation(String locationID, MessengerBeanFactory factory) {
        try {
            if (factory != null) {                                
                List l = (List)locationBeans.get(locationID);              
                if (l != null) { // add to previous list
                    if (!l.contains(factory)) {
                        l.add(factory);
                    }
                }
                else { //new list
                    List nl = new LinkedList();
                    nl.add(factory);

                    locationBeans.put(locationID, nl);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the listener with no null or duplicate check.
     */
    public static final void addGenericListener(MessengerMessageListener l) {
        AppConfig.debug("[Bean] adding generic message listener: "+l);
        genericListeners.add(l);
    }

    /**
     * A null listener is ignored; the first listener for a type creates that type's list, and
     * later ones are added only if not already present.
     */
    public static final void addMessageListener(String messageType, MessengerMessageListener l){
        List list = null;
        try {
            if (l != null) {                
                list = (List)messageListeners.get(messageType);              
                if (list != null) { // add to previous list
                    if (!list.contains(l)) {
                        list.add(l);
                    }
                    AppConfig.debug("[Bean] Added new listener for "+messageType);
                }
                else { //new list
                    List nl = new LinkedList();
                    nl.add(l);
                    messageListeners.put(messageType, nl);
                    AppConfig.debug("[Bean] created new listener list for "+messageType);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The type is read from the BaseMessageImpl wrapper, and every listener gets that wrapper. For
     * example, if listener L is registered for type "x" and also as generic, the first loop skips
     * L and the second calls it, so L runs once. An exception thrown by a listener propagates and
     * stops the listeners after it.
     */
    public static final void dispatchMessage(Message m) {
        BaseMessageImpl msg = new BaseMessageImpl(m);
        String type = msg.getContentType();
        AppConfig.debug("[Bean] Processing Message of type "+m.getContentType());
        List specificListeners = (List)messageListeners.get(type);
        if (specificListeners != null) {        
            AppConfig.debug("[Bean] found listener list of size "+specificListeners.size());
            for (Iterator i = specificListeners.iterator();i.hasNext();) {
                MessengerMessageListener l = (MessengerMessageListener)i.next();
                // Generic listeners are skipped here because the loop below calls them anyway.
                if (!genericListeners.contains(l)) {
                    AppConfig.debug("[Bean] found listener: "+l);
                    l.onMessage(msg);
                }
            }
        }

        for (Iterator i = genericListeners.iterator();i.hasNext();) {
            MessengerMessageListener l = (MessengerMessageListener)i.next();
                AppConfig.debug("[Bean] found listener: "+l);
                l.onMessage(msg);
        }

    }

    /**
     * Only stores the list; nothing is loaded until loadBeans runs.
     */
    public static final void setBeanClassNames(String classNames) {
        AppConfig.debug("[Bean] init: "+classNames);
        beanClassNames = classNames;
    }


    /**
     * Reads the comma-separated class list, for example "a.B, c.D" gives "a.B" and "c.D". A class
     * that fails to load is reported and skipped without stopping the rest; one already loaded is
     * not loaded again.
     */
    public static final void loadBeans() {
        AppConfig.debug("[Bean] Loading beans");
        if (beanClassNames != null) {
            StringTokenizer st = new StringTokenizer(beanClassNames, ",");
            while (st.hasMoreTokens()) {
                String beanName = st.nextToken().trim(); // strip surrounding whitespace
                if (loadedBeans.contains(beanName))
                    continue; // loaded at an earlier login
                try {
                    // newInstance needs an accessible no-argument constructor; a class that is not
                    // a MessengerBeanFactory fails the cast, and the catch below handles it like a
                    // load failure.
                    MessengerBeanFactory factory = (MessengerBeanFactory)( Class.forName(beanName).newInstance());
                    AppConfig.debug("[Bean] Loaded Bean: "+beanName);
                    registerFactory(factory);                                        
                    // The name is recorded only after registration succeeds, so a class that
                    // failed is tried again on the next loadBeans.
                    loadedBeans.add(beanName);
                }
                catch (Exception e) {                    
                    System.err.println("[Bean] Failed to load "+beanName+" - "+e.toString());
                }
            }
        }

        // Runs on each call over every factory in beanFactories, including factories from earlier
        // calls and any registered directly through registerFactory.
        for (Iterator i = beanFactories.iterator();i.hasNext();) {            
            MessengerBeanFactory factory = (MessengerBeanFactory)i.next();
            factory.init();
        }
    }

    
    /**
     * Each set bit adds the factory to one location. For example, a mask with the COMMUNICATOR and
     * CHAT bits set files it under "mbean.comm" and "mbean.chat". A mask of 0 leaves it only in
     * beanFactories.
     */
    public static final void registerFactory(MessengerBeanFactory factory) {
        beanFactories.add(factory);
        int location = factory.getLocations();
        if (((location & MessengerBeanFactory.MBEAN_LOCATION_COMMUNICATOR) != 0)) {
            addFactoryToLocation(communicatorLocation, factory);            
        }
        if (((location & MessengerBeanFactory.MBEAN_LOCATION_COMM_TAB_CONTACTS) != 0)) {
            addFactoryToLocation(contactsTabLocation, factory);            
        }
        if (((location & MessengerBeanFactory.MBEAN_LOCATION_COMM_TAB_CONFS) != 0)) {
            addFactoryToLocation(confsTabLocation, factory);            
        }

        if (((location & MessengerBeanFactory.MBEAN_LOCATION_CHAT) != 0)) {
            addFactoryToLocation(chatLocation, factory);            
        }

        if (((location & MessengerBeanFactory.MBEAN_LOCATION_CONFERENCE) != 0)) {
            addFactoryToLocation(conferenceLocation, factory);            
        }

        if (((location & MessengerBeanFactory.MBEAN_LOCATION_RECEIVE_ALERT) != 0)) {
            addFactoryToLocation(alertLocation, factory);            
        }

        if (((location & MessengerBeanFactory.MBEAN_LOCATION_COMPOSE_ALERT) != 0)) {
            addFactoryToLocation(alertComposeLocation, factory);            
        }        

        if (((location & MessengerBeanFactory.MBEAN_LOCATION_RECEIVE_POLL) != 0)) {
            addFactoryToLocation(pollLocation, factory);            
        }

        if (((location & MessengerBeanFactory.MBEAN_LOCATION_COMPOSE_POLL) != 0)) {
            addFactoryToLocation(pollComposeLocation, factory);            
        }       
    }

    /**
     * Returns the registry's own list, or null when no factory has asked for that location, so
     * callers must handle null.
     */
    public static final List getLocationBeans(String location) {
        return (List)locationBeans.get(location);
    }

    /**
     * Returns the live list, so a caller that changes it changes the registry.
     */
    public static final List getFactories() {
        return beanFactories;
    }

    /**
     * Factories stay registered after close, and a later loadBeans calls init on them again.
     */
    public static final void closeBeans() {
        for (Iterator i = beanFactories.iterator();i.hasNext();) {            
            MessengerBeanFactory factory = (MessengerBeanFactory)i.next();
            factory.close();
        }
    }

    /**
     * A fresh BeanRecord is created on every call, so the contains check only skips it when
     * BeanRecord equality treats two instances as equal.
     */
    public static final BeanRecord createComponent(MessengerContainer wrapper, MessengerBeanFactory factory, Component comp) {
        BeanRecord cl = new BeanRecord(wrapper, factory, comp);
        AppConfig.debug("[Bean] new component");
        // Records are grouped by container, so closeContainer and updateContainer can reach all of
        // a container's records through one key.
        List list = (List)containerComponents.get(wrapper);        
        if (list != null) {
            if (!list.contains(cl)) {
                list.add(cl);                
            }            
        }
        else {
            List nl = new LinkedList();
            nl.add(cl);
            containerComponents.put(wrapper, nl);
        }
        return cl;
    }

    /**
     * The mapping is removed before the records are detached, so a later updateContainer for this
     * container finds nothing.
     */
    public static final void closeContainer(Object wrapper) {
        List list = (List)containerComponents.remove(wrapper);
        if (list != null) {
            for (Iterator i = list.iterator();i.hasNext();) {
                BeanRecord cl = (BeanRecord)i.next();
                cl.detachListener();
            }            
        }
    }

    /**
     * Reattaches listeners on each record and keeps the mapping, so this can be called repeatedly
     * for a live container.
     */
    public static final void updateContainer(Object wrapper) {
        List list = (List)containerComponents.get(wrapper);
        if (list != null) {
            for (Iterator i = list.iterator();i.hasNext();) {
                BeanRecord cl = (BeanRecord)i.next();
                cl.attachListener();
            }            
        }
    }
}
