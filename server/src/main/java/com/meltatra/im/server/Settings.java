/*
 * Keeps the server's in-memory registry of topics and rooms, keyed by UID, and persists their
 * names and attribute maps in storage.properties under the database directory. getSettings builds
 * one instance and calls load, which reads numbered entries and registers each destination with
 * Storage or RoomStorage. The add, remove and update methods change the maps and then call save,
 * which rewrites the whole file. Lookups turn an address into the UID key form, and the user-aware
 * list methods also filter by domain, policy and DestinationAcl.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.meltatra.im.util.WildCardPattern;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

public final class Settings
{
    SafeResourceBundle res = new
        SafeResourceBundle("com.meltatra.im.server.NMSBundle");     
    Hashtable topics = new Hashtable();
    Hashtable rooms = new Hashtable();
    
    private static Settings s;

    /**
     * Loads only on the first call; later calls return the cached instance, so a failed load is
     * not retried until reset.
     */
    public static synchronized Settings getSettings()
    {
        if (s == null)
        {
            s = new Settings();
            s.load();
        }
        return s;
    }
    
    /**
     * The next getSettings call then builds a new instance and rereads the file.
     */
    public static synchronized void reset()
    {
        s = null;
    }
    
    private Settings() 
    {
    }

    /**
     * Reads the pairs prefix.att0/prefix.val0, prefix.att1/prefix.val1 and so on into the
     * destination's map, stopping at the first missing attN, which the default "error" marks. An
     * attN without a valN is skipped and the scan goes on, so topic1.att0=color, topic1.val0=red
     * and no att1 give one entry.
     */
    private void loadDestinationProperties(Destination d, 
					   String prefix, 
					   Properties props)
    {
	Map map = d.getProperties();
	if (map != null) {
	    int i = 0;
	    while (true) {
		String key = props.getProperty(prefix + ".att" + i, "error");
		if (key.equals("error")) {
		    return;
		}
		String value = props.getProperty(prefix + ".val" + i);
		if (value != null) {
		    map.put(key, value);
		}
		i++;
	    }
	}
    }
    
    /**
     * Writes the map as prefix.attJ/prefix.valJ from J=0, the layout loadDestinationProperties
     * reads; the numbering follows the map's iteration order.
     */
    private void saveDestinationProperties(Destination d, String prefix, 
					   Properties props)
    {
	int j = 0;
	Map map = d.getProperties();
	if (props != null) {      
	    Iterator ie = map.entrySet().iterator();
	    while (ie.hasNext()) {
		Map.Entry entry = (Map.Entry)ie.next();
		props.put(prefix + ".att" + j, entry.getKey());
		props.put(prefix + ".val" + j, entry.getValue());
		Log.out.debug("writing props " + prefix + ".att" + j +
			      "=" + entry.getKey());
		j++;
	    }
	}
    }
          
    /**
     * Rebuilds topics from topic1, topic2, ... and rooms from room1, room2, ..., stopping each at
     * the first missing index, so topic1, topic2, topic4 loads two. If the file cannot be read it
     * returns false and the loops find nothing.
     */
    public boolean load()
    {
	Properties p = new Properties();
	String domain = null;
	boolean ret;
	try {           
	    File f = new File(NMS.getDBDir(), "storage.properties");
	    FileInputStream is = new FileInputStream(f);
	    p.load(is);
	    ret = true;
	    is.close();
	} catch (Exception e) {
	    Log.out.
		warning("Failed to open storage.properties file: " + e.toString());
	    ret = false;
	}

	int topicndx = 1;
	while (true) {
	    String s = p.getProperty("topic" + topicndx, "error");
	    if (s.equals("error")) {
		break;
	    }
            // Splits the stored name@location into local name and domain, passing the server name
            // to the domain lookup.
            domain = StringUtility.getDomainFromAddress(s, 
                                        NMS.getName());
            s = StringUtility.getLocalPartFromAddress(s);
            
            Topic t = new Topic(s, domain);
            loadDestinationProperties(t, "topic" + topicndx, p);
	    Storage ts = Storage.create(t);
	    if (ts != null) {
		// Stores the Topic held by the Storage, which is the earlier instance if a Storage was
		// already registered under that fully qualified name; when create returns null the topic
		// is left out.
		topics.put(t.getUID(), ts.getTopic());
	    }
	    topicndx++;
	}

	int roomndx = 1;
	while (true) {
	    String s = p.getProperty("room" + roomndx, "error");
	    if (s.equals("error")) {
		break;
	    }
            domain = StringUtility.getDomainFromAddress(s, 
                                        NMS.getName());
            s = StringUtility.getLocalPartFromAddress(s);
            
	    Room r = new Room(s, domain);
            loadDestinationProperties(r, "room" + roomndx, p);
	    RoomStorage rs = RoomStorage.create(r, false);
	    if (rs != null) {
		rooms.put(r.getUID(), rs.getRoom());
	    }
	    roomndx++;
	}
	return ret;
    }
    
    /**
     * Numbers from 1 on every write, so load finds no gaps. The data goes to a temp file that is
     * handed to renameTempFile with storage.properties only after store and close complete; any
     * exception is logged and gives false.
     */
    private boolean save()
    {
	try {
	    Log.out.debug("Saving the room-topic lists ");
	    Properties p = new Properties();
	    File f;
	    File tmpfile;
	    FileOutputStream os;
	 
	    f = new File(NMS.getDBDir(), "storage.properties");
	    tmpfile = PlatformUtil.getTempFile(f);
	    os = new FileOutputStream(tmpfile);
	   
	    // Topics 
	    int i = 1;
	    for (Iterator iter = topics.values().iterator(); iter.hasNext(); ) {
		Topic t = (Topic)iter.next();
		p.put("topic" + i, 
		      ((Destination)t).getName() + "@" + 
		      ((Destination)t).getLocation());
		saveDestinationProperties(t, "topic" + i, p);
		i++;
	    }
	    // Rooms
	    i = 1;
	    for (Iterator iter = rooms.values().iterator(); iter.hasNext(); ) {
		Room r = (Room)iter.next();
		p.put("room" + i, 
		      ((Destination)r).getName() + "@" + 
		      ((Destination)r).getLocation());
		saveDestinationProperties(r, "room" + i, p);
		i++;
	    }
	    
	    p.store(os, "nms");
	    os.close();
	    PlatformUtil.renameTempFile(tmpfile, f);
	    return true;
	} catch(Exception e ) {
            e.printStackTrace();
	    Log.out.error("Failed to save server properties: " + 
			  e.toString());
	    return false;
	}
    } 


    protected boolean exists(Destination d) 
    {	
	if (d instanceof Room) {
	    return getRoom(d.getUID())!=null;
	} else if (d instanceof Topic) {
	    return getTopic(d.getUID())!=null;
	}
	return false;
    }
    
    /**
     * Returns false, changing nothing, if a Storage is already registered for the topic. Otherwise
     * it registers and saves the topic; ACLs for u are created only when save succeeds.
     */
    boolean addTopic(Topic t, iIMUser u)
    {
	Storage temp = Storage.get(t);
	if (temp == null) {
	    Storage.create(t);
	} else {
	    return false;
	}

	topics.put(t.getUID(), t);
	if (!save()) return false;
	DestinationAcl.createDestinationAcls(t, u);
	return true;
    }
    
    /**
     * Storage and message files are removed first; the map entry, ACLs and file are updated only
     * if the topic was registered here.
     */
    void removeTopic(Topic topic, iIMUser u)
    {
	Storage.remove(topic);
	Topic t = (Topic)topics.get(topic.getUID());
	if (t != null) {
	    topics.remove(t.getUID());
	    DestinationAcl.deleteDestinationAcls(t);
	    save();
	}
    }
    
    /**
     * Adds the topic- prefix when missing, then lets appendDomainToAddress add the server name,
     * giving the key used in topics; "news" becomes "topic-news" before the domain step.
     */
    Topic getTopic(String address)
    {
        String id = address;
        if (!id.startsWith("topic-")) 
            id = "topic-" + id;
        id = StringUtility.appendDomainToAddress(id, NMS.getName());
	return (Topic)topics.get(id);
    }
    
    /**
     * Matches names against the wildcard pattern with no domain or ACL filter, and returns null
     * rather than an empty array when nothing matches.
     */
    Topic[] getTopics(String pattern)
    {
	LinkedList v = new LinkedList();
	WildCardPattern wcp = new WildCardPattern(pattern);
	// filter type 4: a single exact name
	if (wcp.getFilterType() == 4) {
	    return getOneTopicArray(pattern);
	}
	for (Iterator iter = topics.values().iterator(); iter.hasNext(); ) {
	    Topic t = (Topic)iter.next();
	    if (wcp.match(((Destination)t).getName())) {
		v.add(t);
	    }
	}
	if (v.size() > 0) {
	    Topic[] ta = new Topic[v.size()];
	    int i = 0;
	    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
		ta[i++] = (Topic)iter.next();
	    }
	    return ta;
	}
	return null;
    }
    
    /**
     * The domain to match is the server name when useDefaultDomain is set, else the user's server.
     * Returns null when IMPolicy denies news access; otherwise a topic must lie in that domain,
     * ignoring case, pass DestinationAcl.check for access, and match the pattern.
     */
    Topic[] getTopics(iIMUser u, String pattern, 
                        int access, boolean useDefaultDomain)
    {
        String userDomain = null;
        if (useDefaultDomain) {
            userDomain = NMS.getName();
        } else {
            // Here u must also be an iIMPrincipal or the cast throws.
            userDomain = ((iIMPrincipal)u).getServer();
        }
	if (!IMPolicy.canAccessNews(u)) return null;
	LinkedList v = new LinkedList();
	WildCardPattern wcp = new WildCardPattern(pattern);
	// An exact-name lookup has to match the domain and pass the ACL check, as the scan does.
	if (wcp.getFilterType() == 4) {
	    Topic[] t = getOneTopicArray(pattern);
	    if ((t != null) && 
                    (((Destination)t[0]).getLocation().equalsIgnoreCase(userDomain)) &&
                    DestinationAcl.check(t[0], u, access))
		return t;
	    return null;
	}
	for (Iterator iter = topics.values().iterator(); iter.hasNext(); ) {
	    Topic t = (Topic)iter.next();
            if (((Destination)t).getLocation().equalsIgnoreCase(userDomain) &&
                DestinationAcl.check(t, u, access) && 
		wcp.match(((Destination)t).getName())) 
	    {
		v.add(t);
	    }
	}
	if (v.size() > 0) {
	    Topic[] ta = new Topic[v.size()];
	    int i = 0;
	    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
		ta[i++] = (Topic)iter.next();
	    }
	    return ta;
	}
	return null;
    }
    
    /**
     * Fails when RoomStorage.create returns null. A temporary room only gets storage: it is not
     * put in rooms, not saved and gets no ACLs, so getRoom will not find it.
     */
    boolean addRoom(Room room, iIMUser u, boolean temp)
    {
	RoomStorage rs = RoomStorage.create(room, temp);
	if (rs == null) {
	    return false;
	}
	if (!temp) {
	    rooms.put(room.getUID(), room);
	    if (!save()) return false;
	    DestinationAcl.createDestinationAcls(room, u);
	}
	return true;
    }
    
    /**
     * Unlike removeTopic, the file is rewritten even when the room was not registered.
     */
    void removeRoom(Room room, iIMUser u)
    {
	RoomStorage.remove(room);
	Room r = (Room)rooms.get(room.getUID());
	if (r != null) {
	    rooms.remove(r.getUID());
	    DestinationAcl.deleteDestinationAcls(r);
	}
	save();
    }
    
    Room[] getRooms(String pattern)
    {
	WildCardPattern wcp = new WildCardPattern(pattern);
	if (wcp.getFilterType() == 4) {
	    return getOneRoomArray(pattern);
	}
	LinkedList v = new LinkedList();
	for (Iterator iter = rooms.values().iterator(); iter.hasNext(); ) {
	    Room r = (Room)iter.next();
	    if (wcp.match(((Destination)r).getName())) {
		v.add(r);
	    }
	}
	if (v.size() > 0) {
	    Room[] ra = new Room[v.size()];
	    int i = 0;
	    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
		ra[i++] = (Room)iter.next();
	    }
	    return ra;
	}
	return null;
    }


    /**
     * Room counterpart of the user-aware getTopics, gated by conference-room access instead of
     * news access.
     */
    Room[] getRooms(iIMUser u, String pattern, 
                        int access, boolean useDefaultDomain)
    {
        String userDomain = null;
        if (useDefaultDomain) {
            userDomain = NMS.getName();
        } else {
            userDomain = ((iIMPrincipal)u).getServer();
        }
	if (!IMPolicy.canAccessConferenceRooms(u)) return null;
	
	WildCardPattern wcp = new WildCardPattern(pattern);
	if (wcp.getFilterType() == 4) {
	    Room[] r = getOneRoomArray(pattern);
	    if ((r != null) && 
                    (((Destination) r[0]).getLocation().equalsIgnoreCase(userDomain)) &&
                    DestinationAcl.check(r[0], u, access))
            {
		return r;
	    }
	    return null;
	}
	LinkedList v = new LinkedList();
	for (Iterator iter = rooms.values().iterator(); iter.hasNext(); ) {
	    Room r = (Room)iter.next();
            if (((Destination)r).getLocation().equalsIgnoreCase(userDomain) &&
                DestinationAcl.check(r, u, access) && 
		wcp.match(((Destination)r).getName())) 
	    {
		v.add(r);
	    }
	}
	if (v.size() > 0) {
	    Room[] ra = new Room[v.size()];
	    int i = 0;
	    for (Iterator iter = v.iterator(); iter.hasNext(); ) {
		ra[i++] = (Room)iter.next();
	    }
	    return ra;
	}
	return null;
    }
    
    Room getRoom(String address)
    {
        String id = address;
        if (!id.startsWith("room-")) 
            id = "room-" + id;
        id = StringUtility.appendDomainToAddress(id, NMS.getName());
	return (Room)rooms.get(id);
    }
    
    /**
     * Gives a one-element array or null, the shape the list methods return.
     */
    Room[] getOneRoomArray(String address)
    {
	Room r = getRoom(address);
	if (r != null) {
	    Room ra[] = new Room[1];
	    ra[0] = r;
	    return ra;
	}
	return null;
    }

    Topic[] getOneTopicArray(String address)
    {
	Topic t = getTopic(address);
	if (t != null) {
	    Topic ta[] = new Topic[1];
	    ta[0] = t;
	    return ta;
	}
        return null;
    }
    
    iIMQueue[] getQueues(iIMUser u)
    {
        iIMQueue qs[] = new iIMQueue[1];
        qs[0] = new iIMQueue(u);
        return qs;
    }
    
    /**
     * Update properties for the Destination
     * @param d the destination whose properties have to be saved
     * @exception Exception if there is an error
     */
    public void updateDestination(Destination d) 
	throws Exception 
    {
	// Puts d in place of the stored object under the same UID and then saves; an unknown UID or
	// another destination type throws before anything changes.
	if (d instanceof Room) {
	    Object obj = rooms.get(d.getUID());
	    if (obj == null) { //shouldn't happen
		throw new Exception("Public Conference " + 
                                    d.getUID() + " does not exist");
	    }
	    rooms.put(d.getUID(), d);
	} else if (d instanceof Topic) {
	    Object obj = topics.get(d.getUID());
	    if (obj == null) { //shouldn't happen
		throw new Exception("News Channel " + 
                                    d.getUID() + " does not exist");
	    }
	    topics.put(d.getUID(), d);
	} else {
	    throw new Exception("Properties can be " +
				"saved only for public conferences " +
				"and news channels");
	}
	save();
    }
}
