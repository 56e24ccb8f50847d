/*
 * Stores each topic's messages on disk as one serialized Message per .msg file, named by message
 * id, under topics/ in the database directory. A topic of the local server uses its plain name as
 * subdirectory, others their fully qualified name. A static registry keyed by fully qualified name
 * holds one Storage per topic: create registers it, get looks it up, remove unregisters it and
 * deletes its files. addMessage and deleteMessage change the files and then notify the registered
 * StorageListeners, while messages reads the files back lazily.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.Topic;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Storage 
{
    private static final String DIR = "topics";
    private static SafeResourceBundle res = 
        new SafeResourceBundle("com.meltatra.im.server.NMSBundle");
    
    protected Vector listeners = new Vector();

    /**
     * Fully qualified topic name to Storage; Settings.addTopic checks it through get to tell
     * whether a topic already has storage.
     */
    private static Hashtable storages = new Hashtable();
    private Topic _topic;
    private File _dir;
    private Object context = null;
    
    /**
     * The key argument is not used: one object is held, and getContext returns it whatever key is
     * asked for.
     */
    public void setContext(String key, Object o)
    {
        context = o;
    }
    
    public Object getContext(String key)
    {
        return context;
    }
    
    /**
     * Returns the registered Storage if there is one, without touching disk. Otherwise it
     * registers a new Storage only when the topic directory exists or could be made; on failure it
     * logs and returns null, which Settings.load treats as a topic to skip.
     */
    public static Storage create(Topic t)
    {
        Storage s = (Storage)storages.get(((Destination)t).getFQName());
        if (s == null) {
            File td = new File(NMS.getDBDir(), DIR);
            if (!td.isDirectory() && !td.mkdirs())
                Log.out.error(res.getString("unable_to_make_dir"));
            File f = null;
            // Don't create the whole name for a topic belonging to it's domain
            if (((Destination)t).getLocation().equalsIgnoreCase(NMS.getName())) {
                f = new File(td, ((Destination)t).getName());
            } else {
                f = new File(td, ((Destination)t).getFQName());
            }
            if (f.isDirectory() || f.mkdirs()) {
                s = new Storage(t);
                storages.put(((Destination)t).getFQName(), s);
                return s;
            } else { 
                Log.out.error(res.getString("unable_to_create") + 
                    ((Destination)t).getFQName());
            }
        }
        return s;
    }

    public static Storage get(String fQName) {
        Storage s = (Storage)storages.get(fQName);
        return s;
    } 

    public static Storage get(Topic t) 
    {
        return get(((Destination)t).getFQName());
    }

    /**
     * Returns false unless the name was registered. After unregistering, the directory name is
     * rebuilt as create chose it, its .msg files are deleted and then the directory, which
     * File.delete removes only once empty; the result is true even if some deletions fail.
     */
    public static boolean remove(String fqName)
    {
        if (fqName != null) {
            if (storages.remove(fqName) != null) {
                File f = new File(NMS.getDBDir(), DIR);
                String topicDomain = StringUtility.getDomainFromAddress(fqName, 
                    NMS.getName());
                String name = null;
                // Don't create the whole name for a topic belonging to it's domain
                if (topicDomain.equalsIgnoreCase(NMS.getName())) {
                    name = StringUtility.getLocalPartFromAddress(fqName);
                } else {
                    name = fqName;
                }
                f = new File(f, name);
                String[] filenames = f.list(new java.io.FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".msg");
                    }
                });
                File dir = new File(NMS.getDBDir(), DIR);
                if (filenames != null) {
                    for (int i=0; i<filenames.length; i++) {
                        File fd = new File(dir, name);
                        File del = new File(fd, filenames[i]);
                        del.delete();
                    }
                }
                File fddel = new File(dir, name);
                fddel.delete();
                return true;
            }
        }
        return false; 
    }

    public static boolean remove(Topic t)
    {
        return remove(((Destination)t).getFQName());
    }

    /**
     * Only clears the registry; files on disk stay.
     */
    public static void removeAll()
    { 
        storages.clear();
    }

    private Storage(Topic t) 
    { 
        _topic = t; 
        _dir = new File(NMS.getDBDir(), DIR);
    }

    public String getName() 
    { 
        return ((Destination)_topic).getName(); 
    }
    
    public Topic getTopic() 
    { 
        return _topic; 
    }

    /**
     * The file name is the message id plus .msg, so a message whose id is already stored
     * overwrites that file. Listeners are told only after the write succeeds; on any exception it
     * logs and returns false without firing.
     */
    public boolean addMessage(Message m)
    {
        String name = null;
        
        // Don't create the whole name for a topic belonging to it's domain
        if (((Destination)_topic).getLocation().equalsIgnoreCase(NMS.getName())) {
            name = ((Destination)_topic).getName();
        } else {
            name = ((Destination)_topic).getFQName();
        }
        File f = new File(_dir, name);
        f = new File(f, m.getMsgid() + ".msg");
        try {
            FileOutputStream os = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(m);
            oos.close();
            os.close();
            fireMessageAdded(m);
            return true;
        } catch (Exception e) {
            Log.out.error(res.getString("storage_addmessage") + e.toString());
            return false;
        }
    }
    
    public boolean deleteMessage(Message m)
    {
        String name = null;
        // Don't create the whole name for a topic belonging to it's domain
        if (((Destination)_topic).getLocation().equalsIgnoreCase(NMS.getName())) {
            name = ((Destination)_topic).getName();
        } else {
            name = ((Destination)_topic).getFQName();
        }
        File f = new File(_dir, name);
        f = new File(f, m.getMsgid() + ".msg");
        // A missing file also makes delete return false, so no event is fired for it.
        if (!f.delete()) {
            Log.out.error(res.getString("delete_failed") + 
                ((Destination)_topic).getName() + " " + m.getMsgid());
            return false;
        }
        fireMessageDeleted(m);
        return true;
    }
    
    /**
     * Reads files one by one through messages() and stops at the first message with a matching id.
     */
    public boolean deleteMessage(String msgid)
    {
        for (Enumeration e = messages(); e.hasMoreElements(); ) {
            // A file that cannot be read yields null here and is skipped.
            Message m = (Message)e.nextElement();
            if (m != null && m.getMsgid().equals(msgid)) {
                return deleteMessage(m);
            }
        }
        return false;
    }

    /**
     * The file list is taken once in the constructor, so files added later are not seen; if the
     * directory is missing list returns null and the enumeration is empty.
     */
    class MsgEnum implements Enumeration {
        String[] filenames;
        int i=0;
        String name;
        public MsgEnum() {
            // Don't create the whole name for a topic belonging to it's domain
            if (((Destination)_topic).getLocation().equalsIgnoreCase(NMS.getName())) {
               name = ((Destination)_topic).getName();
            } else {
               name = ((Destination)_topic).getFQName();
            }
            File f = new File(_dir, name);
            filenames = f.list(new java.io.FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".msg");
                }
            });
        }
        
        public boolean hasMoreElements() {
            if (filenames == null) return false;
            return i < filenames.length;
        }
        
        public Object nextElement() 
        {
            Message m = null;
            try {
                File f = new File(_dir, name);
                f = new File(f, filenames[i]);
                FileInputStream is = new FileInputStream(f);
                ObjectInputStream ois = new ObjectInputStream(is);
                m = (Message)ois.readObject();
                ois.close();
                is.close();
            } catch (Exception e) {
                Log.out.error(res.getString("nextmessage") + e.toString());
            } finally {
                // Advancing in finally means an unreadable file is passed over instead of being
                // retried forever.
                i++;
            }
            return m;
        }
    }

    public Enumeration messages()
    {
        return new MsgEnum();
    }
    
    public synchronized void addListener(StorageListener l)
    {
        // contains compares with equals, so a listener equal to one already registered is ignored.
        if (listeners.contains(l)) {
            return;
        }
        listeners.addElement(l);
    }
    
    public synchronized void removeListener(StorageListener l) {
        listeners.removeElement(l);
    }
    
    /**
     * Dispatches on a copy taken under the lock, so listeners may add or remove listeners during
     * the callback without affecting this pass; one event object is shared by all listeners, and
     * none is built when there are none.
     */
    protected void fireMessageAdded(Message m)
    {
        Vector tl; int size;
        synchronized (this) {
            tl = (Vector) listeners.clone();
        }
        size = tl.size();
        if (size == 0) {
            return;
        }
        
        StorageEvent event =  new StorageEvent(this, m);
        for (int i = 0; i < size; i++) {
            StorageListener listener =  (StorageListener)tl.elementAt(i);
            listener.messageAdded(event);
        }
    }

    /**
     * Same dispatch as fireMessageAdded, calling messageDeleted.
     */
    protected void fireMessageDeleted(Message m)
    {
        Vector tl; int size;
        synchronized (this) {
            tl = (Vector) listeners.clone();
        }
        size = tl.size();
        if (size == 0) {
            return;
        }
        
        StorageEvent event =  new StorageEvent(this, m);
        for (int i = 0; i < size; i++) {
            StorageListener listener =  (StorageListener)tl.elementAt(i);
            listener.messageDeleted(event);
        }
    }

}
