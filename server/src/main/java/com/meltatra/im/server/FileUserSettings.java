/*
 * Stores each user's properties, presence ACL and three kinds of roster as files in a per-user
 * directory under the database directory. Every read and save finds that directory through
 * getUserRootDir, which maps a user to root/NNNN/name, where NNNN is a bucket taken from the hash
 * of the lowercased name. Saves write a temp file first and then rename it over the target, and
 * throw if the rename fails. Reading a file that is missing gives an empty result, not an error.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.PlatformUtil;
import com.sun.im.xmpp.RosterDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Properties;

import org.xml.sax.SAXException;

/**
 * Persistent settings for users ( roster, conference rosters, password, acl etc)
 * are stored on the disk.
 * To access the disk quickly - index by a
 * hash on the name portion.
 */
public class FileUserSettings extends UserSettings {

    static final String USERDIR = "user";
    static final String USERPROP_FILENAME = "user.properties";
    static final String USERACL_FILENAME = "user.acl";
    static final String ROSTER_FILENAME = "roster.xml";
    static final String CONFERENCE_ROSTER_FILENAME = "conf_roster.xml";
    static final String NEWS_ROSTER_FILENAME = "news_roster.xml";
    
    /* The HASHSIZE property specifies the number of hashed
     * subdirectories used for user dirs
     */
    static final String HASHSIZE = "iim_server.userdir_hash";
    
    /**
     * Number of bucket subdirectories; changing it puts users in different buckets, so their
     * existing directories would no longer be found.
     */
    private static int hashSize;
    static File rootUserDir = null;
    /**
     * Formats the bucket as four digits, e.g. 98 becomes 0098.
     */
    static DecimalFormat  df = new DecimalFormat("0000");
    
    static {
       ServerConfig sc = ServerConfig.getServerConfig();
       // A missing setting gives 251, and a value that does not parse also falls back to 251
       // below.
       String hash = sc.getSetting(HASHSIZE,"251"); // prime number
       try {
    	  hashSize = Integer.parseInt(hash);
       } catch (Exception e) {
    	  hashSize = 251;
       }
	   rootUserDir = new File(NMS.getDBDir(),USERDIR);
	   
	   // A failure here is only logged, so the class still loads with a root directory that may
	   // not exist.
	   if (!rootUserDir.isDirectory() && !rootUserDir.mkdirs()) {
	       Log.out.error("Unable to create User Dir :" + rootUserDir.toString());
	   }
    }

    public static File getUserRootDir(iIMUser u, boolean create) {
	String dir = u.getName();
	String newdir = u.getUID();
	dir = dir.toLowerCase();
	newdir = newdir.toLowerCase();
	// The bucket comes from the lowercased name even for remote users, so only the leaf name
	// differs; e.g. a hashCode of 600 with hashSize 251 gives 600 % 251 = 98, so the path is
	// root/0098/<name>.
	int added = dir.hashCode();
	added = Math.abs(added) % hashSize;
	String subdir = df.format(added);
	
	//If the server of this principal is not the local server
	//then the directory is named after the UID, which is unique
	if (!u.getServer().equalsIgnoreCase(NMS.getName())) {
		dir = newdir;	
	}
	
	File ret = new File(rootUserDir,subdir);
	ret = new File (ret,dir);
	
	// The result of mkdirs is not checked; the existence and directory tests below turn a failure
	// into a null return.
	if (create && !ret.exists()) {
		ret.mkdirs();
	}

	if (!ret.exists()) {
		return null;
	}
	if (!ret.isDirectory()) {
		return null;
	}
	
	return ret;

    }

    protected Properties getUserProperties(iIMUser u)
    throws IOException {
	Properties p = new Properties();
	// Passing true creates the directory as a side effect of a read; a missing properties file
	// gives an empty Properties.
	File dir = getUserRootDir(u,true);
	if (dir != null) {
	    File f = new File(dir,USERPROP_FILENAME);
	    if (f.exists()) {
		FileInputStream is = new FileInputStream (f);
		p.load(is);
		is.close();
	    }
	} else {
	    Log.out.debug("Failed to open user directory ");
	}
	
	return p;
    }

  protected void saveUserProperties(Properties newProps, iIMUser u, boolean merge)
  throws IOException, Exception { 

    Properties p = newProps;
	
	// merge old properties with new properties given in properties
	if (merge) {
	    // Merging reads the current file first, so what is stored is mergeProperties applied to
	    // the old and new values, not newProps alone.
	    Properties oldProps = getUserProperties(u);
	    p = mergeProperties(oldProps, newProps);
	}
	File f = new File(getUserRootDir(u,true), USERPROP_FILENAME);
	File tmpfile = PlatformUtil.getTempFile(f);
	FileOutputStream os = new FileOutputStream(tmpfile);
	// The display name is written as the comment line of the properties file.
	p.store(os, u.getDisplayName());
	os.close();
	if (!PlatformUtil.renameTempFile(tmpfile,f)) {
	    throw new Exception("Failed to rename " + tmpfile.getAbsolutePath() +
		" to " + f.getAbsolutePath());
	}
    }

    protected BooleanAccessControlList getPresenceACL(iIMUser user)
    throws Exception {
	// Unlike the other readers this passes false, so looking up an ACL never creates a directory;
	// null means no ACL is stored.
	File dir = getUserRootDir(user,false);
	if (dir != null) {
	    File f = new File(dir, USERACL_FILENAME);
	    if (f.exists()) {
		return BooleanAcl.get(f);
	    }
	}
	return null;
    }

    protected void savePresenceACL(
	iIMUser user, 
	BooleanAccessControlList l)
    throws IOException { 

	File dir = getUserRootDir(user,true);
	File f = new File(dir, USERACL_FILENAME);
	BooleanAcl.set(f,l);
    }

    protected RosterDocument getRoster(iIMUser user)
    throws Exception {
	return getRoster(user, ROSTER_FILENAME);
    }

    protected void saveRoster(iIMUser user, RosterDocument roster)
    throws Exception {
	saveRoster(user, roster, ROSTER_FILENAME);
    }

    protected RosterDocument getConferenceRoster(iIMUser user)
    throws Exception {
	return getRoster(user, CONFERENCE_ROSTER_FILENAME);
    }

    protected void saveConferenceRoster(iIMUser user, RosterDocument roster)
    throws Exception {
	saveRoster(user, roster, CONFERENCE_ROSTER_FILENAME);
    }

    protected RosterDocument getNewsRoster(iIMUser user)
    throws Exception {
	return getRoster(user, NEWS_ROSTER_FILENAME);
    }

    protected void saveNewsRoster(iIMUser user, RosterDocument roster)
    throws Exception {
	saveRoster(user, roster, NEWS_ROSTER_FILENAME);
    }

    private RosterDocument getRoster(iIMUser user, String filename)
    throws Exception {
	File dir = getUserRootDir(user,true);
	RosterDocument doc;
	if (dir != null) {
	    File f = new File(dir, filename);
	    // A user with no roster of this kind gets an empty document.
	    if (! f.exists()) {
		return new RosterDocument();
	    }

	    FileInputStream is = new FileInputStream (f);
	    try {
	    	doc = new RosterDocument(is);
	    } catch (SAXException spe) {
		    Log.out.printStackTrace(spe);
	    	Log.out.error("Removing corrupted roster file: " + f.getAbsolutePath());
	    	doc = new RosterDocument();
	    }
	    is.close();
	    return doc;
	} else {
	    Log.out.debug("Failed to open user directory ");
	}
	
	// Reached only when the user directory could not be created or is not a directory.
	return null;
    }

    private void saveRoster(iIMUser user, RosterDocument roster, 
			    String filename)
    throws Exception {
	File f = new File(getUserRootDir(user,true), filename);
	File tmpfile = PlatformUtil.getTempFile(f);

	FileOutputStream os = new FileOutputStream(tmpfile);
	roster.write(os);
	os.close();
	if (!PlatformUtil.renameTempFile(tmpfile,f)) {
	    throw new Exception("Failed to rename " + tmpfile.getAbsolutePath() +
		" to " + f.getAbsolutePath());
	}
    }
}
