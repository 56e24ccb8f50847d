/*
 * Grants and edits named yes/no rights kept as one text file per right in the acls folder of the
 * config directory. Each line of a file pairs a type and a value split by a colon: u for a user, g
 * for a group, d for the default. check answers for one user, get turns a file into a
 * BooleanAccessControlList, and set writes such a list back. A user on the admin list passes every
 * check method, and reading or replacing any list needs admin.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.Command;
import com.meltatra.im.net.CommandData;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

abstract class BooleanAcl
{
    static final String ADMINNAME= "sysAdmin";
    static FileUserSettings us= new FileUserSettings();
    /**
     * Source of the localized log and exception texts used below.
     */
    static SafeResourceBundle res= new SafeResourceBundle(
      "com.meltatra.im.server.NMSBundle");
    static final String TOPICSADDDELNAME= "sysTopicsAdd";
    static final String ROOMSADDDELNAME= "sysRoomsAdd";
    static final String SAVEUSERSETTINGSNAME= "sysSaveUserSettings";
    static final String SENDALERTSNAME= "sysSendAlerts";
    static final String WATCHNAME= "sysWatch";
    static final String USER= "user";

    static final String EXT= ".acl";
    static final String SUBDIR= "acls";

    /**
     * Maps a key to its list file, so WATCHNAME gives sysWatch.acl inside the acls folder of the
     * config directory.
     */
    public static File getFile(String key) {
	String filename= key+EXT;
	File f= new File(NMS.getConfigDir(), SUBDIR);
	return new File(f, filename);
    }

    /**
     * Reads the whole file and returns true if the user is named, is in a listed group, or the
     * last d line says true. Any read failure returns false.
     */
    private static boolean check(File file, iIMUser user) {
	BufferedReader reader=null;
	Log.out.debug("checking access of "+user.getUID()+
	       " based on "+file.getAbsolutePath());
	boolean userAccess= false;
	// With no "d:" line the default is false, as in the list that get() gives, so a file listing
	// only some users grants access to them alone.
	boolean defaultAccess= false;
	try {
	    reader= new BufferedReader(new FileReader(file));
	    String text;
	    while ((text= reader.readLine()) != null) {
		String line= text.trim();
		if (line.equals("")) {// skip blank lines
		    continue;
		}
		// Only the first two colon-separated tokens are used. Empty tokens are skipped, so a line
		// such as "d:" has one token and is logged and passed over.
		StringTokenizer st= new StringTokenizer(line, ":");
		if (st.countTokens() < 2) {
		    Log.out.error(res.getString("invalid_line_in_acl")+
				      file.getAbsolutePath());
		    continue;
		}

		String type= st.nextToken();
		type= type.trim();
		String value= st.nextToken();
		value= value.trim();
		if (type.equals("u")) {
		    // A bare name gets this server's domain before the case-insensitive compare with the
		    // user's UID.
		    value= StringUtility.appendDomainToAddress(value,
			NMS.getName());
		    // Once one line grants access, later lines are still parsed but no longer compared.
		    if (! userAccess) {
			userAccess= user.getUID().equalsIgnoreCase(value);
		    }
		} else if (type.equals("g")) {
		    String group= StringUtility.getLocalPartFromAddress(value);
		    String server=
		      StringUtility.getDomainFromAddress(value, NMS.getName());
		    NMSGroup nmsg= null;
		    // a group of this server comes from the realm, another server's from its link, as in get()
		    if (server.equalsIgnoreCase(NMS.getName())) {
			Realm r= NMS.getRealm();
			try {
			    // If the realm cannot give the group, only this line is skipped.
			    nmsg= r.getGroup(user, group);
			} catch (RealmException e) {
			    continue;
			}
		    } else {
			nmsg= NMS.get().getInboundGroup(server, group);
		    }
		    if (! userAccess) {
			// An unknown remote group, seen as null, grants nothing.
			userAccess= (nmsg != null) && nmsg.hasMember(user);
		    }
		} else if (type.equals("d")) {
		    defaultAccess= value.equalsIgnoreCase("true");
		} else {
		    // An unrecognized line type ends the check with a denial, whatever earlier lines
		    // granted.
		    Log.out.error(res.getString("unknown_p_type")+file);
		    return false;
		}
	    }
	    return userAccess || defaultAccess;
	} catch(Exception e) {
	    Log.out.warning("[BooleanAcl] check("+file.toString()+","+
		    user.getUID()+")"+" failed: "+e.toString());
	    Log.out.printStackTrace(e);
	    return false;
	} finally {
	    try {
		if (reader != null) {
		    reader.close();
		}
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * Builds the list in file order, resolving names so that clients get full principals. Lines of
     * an unknown type are ignored here. Any exception is logged and gives null, not an
     * AclException.
     */
    protected static BooleanAccessControlList get(File file)
						throws AclException {
	BufferedReader reader= null;
	try {
	    Log.out.debug("Getting acl file: "+file.getAbsolutePath());
	    Realm r= NMS.getRealm();
	    BooleanAccessControlList ret= new BooleanAccessControlList();
	    reader= new BufferedReader(new FileReader(file));
	    String text;
	    while ((text= reader.readLine()) != null) {
		String line= text.trim();
		if (line.equals("")) {// skip blank lines
		    continue;
		}
		StringTokenizer st= new StringTokenizer(line, ":");
		if (st.countTokens() < 2) {
		    // invalid line
		    Log.out.error(res.getString("invalid_line_in_acl")+
				      file.getAbsolutePath());
		    continue;
		}
		String type= st.nextToken();
		type= type.trim();
		String value= st.nextToken();
		value= value.trim();
		if (type.equals("u")) {
		    value= StringUtility.appendDomainToAddress(value,
			NMS.getName());
		    String server=
		      StringUtility.getDomainFromAddress(value, NMS.getName());
		    if (server.equalsIgnoreCase(NMS.getName())) {
			try {
			    // A local user missing from the realm is logged and left out of the list.
			    NMSUser nmsUser= r.getUser(value);
			    ret.add(nmsUser.getiIMUser());
			} catch (RealmException re) {
			    Log.out.warning(res.getString("cant_find_user_in_acl")+re);
			}
		    } else {
			String[] remoteuids= new String[1];
			remoteuids[0]= value;
			// 208: resolve the user on the remote server
			CommandData nc= Command.create(
			  208,
			  new Boolean(true), remoteuids);
			// The lookup is sent with no user set on the command.
			nc.user= null;
			CommandData reply= NMS.get().forwardToServer(
			  server, nc);
			// Without a usable reply, a placeholder user is added that uses the local part as both
			// name and display name, so remote entries are kept even when the other server cannot
			// answer.
			if (reply == null) {
			    String name= StringUtility.getLocalPartFromAddress(
							  value);
			    ret.add(new iIMUser(name, server, name));
			} else if (Command.getReplyCode(reply) < 0) {
			    String name= StringUtility.getLocalPartFromAddress(
							  value);
			    ret.add(new iIMUser(name, server, name));
			} else {
			    iIMUser[] gotIt= (iIMUser[])
			      Command.getReplyArg1(reply);
			    // Only the first user of the reply array is taken.
			    ret.add(gotIt[0]);
			}
		    }
		} else if (type.equals("g")) {
		    String group=
		      StringUtility.getLocalPartFromAddress(value);
		    String server=
		      StringUtility.getDomainFromAddress(value, NMS.getName());
		    if (server.equalsIgnoreCase(NMS.getName())) {
			try {
			    // Local groups are looked up with no user, unlike in check.
			    NMSGroup nmsg= r.getGroup(null, group);
			    ret.add(nmsg.getiIMGroup());
			} catch (RealmException e) {
			    Log.out.warning("Invalid group "+value+
			       " in acl : "+file.getName());
			}
		    } else {
			NMSGroup nmsg=
			      NMS.get().getInboundGroup(server, group);
			if (nmsg != null) {
			    ret.add(nmsg.getiIMGroup());
			} else {
			    // An unknown remote group is kept as a placeholder named by its local part.
			    ret.add(new iIMGroup(group, server, group));
			}
		    }
		} else if (type.equals("d")) {
		    // A later d line overrides an earlier one.
		    ret.setDefault(value.equalsIgnoreCase("true"));
		}
	    }
	    return ret;
	} catch (Exception e) {
	   Log.out.error("[BooleanAcl] get("+file.getAbsolutePath()+
		      ") failed : "+e.toString());
	   Log.out.printStackTrace(e);
	   return null;
	} finally {
	    try {
		if (reader != null) {
		    reader.close();
		}
	    } catch (Exception ex) {
	    }
	}
    }

    /**
     * Writes the list to a temporary file and then renames it over the real one, so readers see
     * either the old list or the new one.
     */
    protected static void set(File file, BooleanAccessControlList acl)
						throws IOException {
	PrintWriter writer= null;
	try {
	    File tempfile= PlatformUtil.getTempFile(file);
	    writer= new PrintWriter(
	      new BufferedWriter(new FileWriter(tempfile)));
	    Enumeration entries= acl.entries();
	    while (entries.hasMoreElements()) {
		iIMPrincipal principal= (iIMPrincipal)entries.nextElement();
		String uid;
		// Local principals are stored by bare name and remote ones by full UID. Reading the file
		// back adds this server's domain to bare names, so both forms round-trip.
		if (NMS.getName().equalsIgnoreCase(principal.getServer())) {
		    uid= principal.getName();
		} else {
		    uid= principal.getUID();
		}

		if (principal instanceof iIMUser) {
		   writer.println("u:"+uid);
		} else if (principal instanceof iIMGroup) {
		   writer.println("g:"+uid);
		}
	    }
	    // The default is written last and once, so it is the value check and get end up with.
	    writer.println("d:"+acl.getDefault());
	    // PrintWriter keeps write errors to itself: a list not written whole is not renamed
	    if (writer.checkError()) {
		throw new IOException(tempfile.getAbsolutePath());
	    }
	    writer.close();
	    writer= null;
	    // A failed rename is only logged. The caller gets no exception, and the old file stays in
	    // place.
	    if (!PlatformUtil.renameTempFile(tempfile, file)) {
		Log.out.error("Renaming the file from "+
		    tempfile.getAbsolutePath()+" to "+file.getAbsolutePath()+
		    " failed");
	    }
	} catch(IOException i) {
	    Log.out.error(res.getString("writing_acl")+
		 i.toString());
	    // The writer is closed before the error is passed on to the caller.
	    if (writer != null) writer.close();
	    throw i;
	}
    }

    /**
     * The admin list is checked alone, with no admin bypass.
     */
    static boolean checkAdmin(iIMUser user) {
	return check(getFile(ADMINNAME), user);
    }

    /**
     * Reading or replacing the admin list needs admin rights, so only an admin can change who is
     * admin.
     */
    static BooleanAccessControlList getAdmin(iIMUser user)
						throws AclException {
	if (!checkAdmin(user)) {
	    throw new AclException(res.getString("Access_Denied"));
	}
	return get(getFile(ADMINNAME));
    }

    static void setAdmin(BooleanAccessControlList acl, iIMUser user)
	       throws AclException, IOException {
	if (!checkAdmin(user)) {
	    throw new AclException(res.getString("Access_Denied"));
	}
	set(getFile(ADMINNAME), acl);
    }

    /**
     * Admins always pass. Others need to be on the topics list. The same bypass applies to each of
     * the check methods below.
     */
    static boolean checkTopicsAddDel(iIMUser user) {
	if (checkAdmin(user)) {
	    return true;
	}
	return check(getFile(TOPICSADDDELNAME), user);
    }

    /**
     * Reading or replacing this list needs admin, not this right itself. The same holds for each
     * get and set pair below.
     */
    static BooleanAccessControlList getTopicsAddDel(iIMUser user)
						throws AclException {
	if (!checkAdmin(user)) {
	    throw new AclException(res.getString("Access_Denied"));
	}
	return get(getFile(TOPICSADDDELNAME));
    }

    static void setTopicsAddDel(BooleanAccessControlList acl, iIMUser user)
	       throws AclException, IOException {
	if (!checkAdmin(user)) {
	    throw new AclException(res.getString("Access_Denied"));
	}
	set(getFile(TOPICSADDDELNAME), acl);
    }

    static boolean checkRoomsAddDel(iIMUser user) {
	if (checkAdmin(user)) {
	    return true;
	}
	return check(getFile(ROOMSADDDELNAME), user);
    }

    static BooleanAccessControlList getRoomsAddDel(iIMUser user)
						throws AclException {
	if (!checkAdmin(user)) {
	    throw new AclException(res.getString("Access_Denied"));
	}
	return get(getFile(ROOMSADDDELNAME));
    }

    static void setRoomsAddDel(BooleanAccessControlList acl, iIMUser user)
	       throws AclException, IOException {
	if (!checkAdmin(user)) {
	    throw new AclException(res.getString("Access_Denied"));
	}
	set(getFile(ROOMSADDDELNAME), acl);
    }

    static boolean checkSaveUserSettings(iIMUser user) {
	if (checkAdmin(user)) {
	    return true;
	}
	return check(getFile(SAVEUSERSETTINGSNAME), user);
    }

    static BooleanAccessControlList getSaveUserSettings(iIMUser user)
						throws AclException {
	if (!checkAdmin(user)) {
	    throw new AclException(res.getString("Access_Denied"));
	}
	return get(getFile(SAVEUSERSETTINGSNAME));
    }

    static void setSaveUserSettings(BooleanAccessControlList acl, iIMUser user)
	       throws AclException, IOException {
	if (!checkAdmin(user)) {
	    throw new AclException(res.getString("Access_Denied"));
	}
	set(getFile(SAVEUSERSETTINGSNAME), acl);
    }

    static boolean checkWatch(iIMUser user) {
	if (checkAdmin(user)) {
	    return true;
	}
	return check(getFile(WATCHNAME), user);
    }

    static BooleanAccessControlList getWatch(iIMUser user)
						throws AclException {
	if (!checkAdmin(user)) {
	    throw new AclException(res.getString("Access_Denied"));
	}
	return get(getFile(WATCHNAME));
    }

    static void setWatch(BooleanAccessControlList acl, iIMUser user)
	       throws AclException, IOException {
	if (!checkAdmin(user)) {
	    throw new AclException(res.getString("Access_Denied"));
	}
	set(getFile(WATCHNAME), acl);
    }

    static boolean checkSendAlerts(iIMUser user) {
	if (checkAdmin(user)) {
	    return true;
	}
	return check(getFile(SENDALERTSNAME), user);
    }

    static BooleanAccessControlList getSendAlerts(iIMUser user)
						throws AclException {
	if (!checkAdmin(user)) {
	    throw new AclException(res.getString("Access_Denied"));
	}
	return get(getFile(SENDALERTSNAME));
    }

    static void setSendAlerts(BooleanAccessControlList acl, iIMUser user)
	       throws AclException, IOException {
	if (!checkAdmin(user)) {
	    throw new AclException(res.getString("Access_Denied"));
	}
	set(getFile(SENDALERTSNAME), acl);
    }
}
