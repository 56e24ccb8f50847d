/*
 * Keeps a per-destination access list as a text file in an "acls" subdirectory of the server's
 * database directory, one file per room or topic. Each file holds lines "u:<id>:<bits>",
 * "g:<id>:<bits>" and "d:<bits>", plus an optional "v:" version line. load parses a file into a
 * DestinationAccessControlList, resolving local users and groups through the realm and remote ones
 * by forwarding or through inbound groups; check, getAccess, get and getAccessControlList all
 * start from load. set rewrites the whole file through a temp file after requiring MANAGE access,
 * createDestinationAcls writes a creator-only file, and deleteDestinationAcls removes it. checkOld
 * parses files on its own, ORing the bits of matching lines.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.Command;
import com.meltatra.im.net.CommandData;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.provider.AccessControlList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

class DestinationAcl {
  private static SafeResourceBundle res = new SafeResourceBundle("com.meltatra.im.server.NMSBundle");

  final static String TOPICNAME="topic";
  final static String ROOMNAME="room";
  final static String EXT=".acl";
  final static String SUBDIR="acls"; // sub directory

  /*
  Local destinations use their short name, remote ones their fully
  qualified name.
  */
  private static String getFilename(Destination dest) { 
    String destName;
    if (dest.getLocation().equalsIgnoreCase(NMS.getName())) {
      destName = dest.getName();
    }
    else {
      destName = dest.getFQName();
    }

    File f=null;
    String filename;
    if (dest instanceof Room) {
      // For example, a local room named "lobby" maps to "roomlobby.acl", while a remote topic puts
      // its fully qualified name after "topic".
      filename = ROOMNAME+destName+EXT;
    }
    else if (dest instanceof Topic) {
      filename = TOPICNAME+destName+EXT;
    }
    else if (dest == null) { filename = "nullDest"+EXT;}
    else { filename = "unknownDestType"+EXT;}
    return filename;
  }

  private static File resolveAclFile(File dir, String filename) throws IOException {
    File f = new File(dir, filename);
    // Both paths are made canonical and the base gets a trailing separator, so neither "../" in a
    // name nor a sibling directory whose name merely starts with "acls" passes the prefix test.
    String base = dir.getCanonicalPath();
    if (!base.endsWith(File.separator)) base = base + File.separator;
    if (!f.getCanonicalPath().startsWith(base)) {
      throw new IOException("Invalid acl file name: " + filename);
    }
    return f;
  }

  public static boolean check(Destination dest, iIMUser u, int access) {

    // Admins pass before any file is read, so they are granted even when the acl file is missing.
    if (IMPolicy.isAdmin(u)) return true;

    // Remote users are denied access unless their domain has an inbound connection.
    if ( (!dest.getLocation().equalsIgnoreCase(((iIMPrincipal)u).getServer())) &&
       (NMS.get().getInboundConnectionFromDomain(((iIMPrincipal)u).getServer()) == null) ){
      return false;
    }


    // A null list means the file was missing or failed to parse, and access is then denied.
    DestinationAccessControlList acl = load(u,dest);
    if (acl != null) {
      Realm r = NMS.getRealm();
      int actual = acl.getAccess(u,r);
      // A plain numeric comparison, not a bit test: a required 2 against an actual 14 is granted.
      return (access<=actual);
    }
    else {
      Log.out.info("[DestinationACL] Access Denied: "+u+" to "+dest.getUID());
      return false;
    }
  }

  public static int getAccess(Destination dest, iIMUser u) {

    // Admins get 14, the value createDestinationAcls writes for a destination's creator.
    if (IMPolicy.isAdmin(u)) return 14;

    // Stays 1 when the file is missing or cannot be parsed.
    int actual = 1;
    DestinationAccessControlList acl = load(u,dest);
    if (acl != null) {
      Realm r = NMS.getRealm();
      actual = acl.getAccess(u,r);
    }
    return actual;
  }

  public static boolean checkOld(Destination dest, iIMUser u, int access) {
    if (IMPolicy.isAdmin(u)) return true;

    /*
     If there is no acl file, or the acl file can't be parsed
     for whatever reason, access is granted.
    */
    String filename = getFilename(dest);
    // Note: the default access is 1. implicit rules 1 below & 2 below override this.
    int realAccess = 0;
    BufferedReader reader = null;
    int defaultAccess = 1;
    boolean matched = false;
    // Set false by any exception, including a malformed line, and that case grants access at the
    // end.
    boolean aclFileExists = true; // Default condition 

    try {

      // Example
      //  u:<xyz_uid>:17
      //  u:<xyz_uid>:31
      //  g:<xyz_uid>:2
      //  d:4

      File aclDir = new File(NMS.getDBDir(), SUBDIR);
      File aclFile = resolveAclFile(aclDir, filename);
      reader = new BufferedReader(new FileReader(aclFile));

      Log.out.debug("check in DestinationAcls "+filename);

      String rawLine;
      while ((rawLine = reader.readLine()) != null) {
        String line = rawLine.trim();
        if (line.equals(""))continue;

        StringTokenizer st = new StringTokenizer(line, ":");
        String type = st.nextToken(); //type
        type = type.trim();
        boolean in = false;

        if (type.equals("u")) {
          String uid = st.nextToken();
          uid = uid.trim();
          //put in the domain name if no domain name is specified in the uid. 
          uid = StringUtility.appendDomainToAddress(uid, NMS.getName());
          if (((iIMPrincipal)u).getUID().equalsIgnoreCase(uid)) {
            in = true;
          }
        }
        else if (type.equals("g")) {
          String uid = st.nextToken();
          uid = uid.trim();
          //put in the domain name if no domain name is specified in the uid. 
          uid = StringUtility.appendDomainToAddress(uid, NMS.getName());
          String group = StringUtility.getLocalPartFromAddress(uid);
          String server=StringUtility.getDomainFromAddress(uid,NMS.getName());
	
	  // Local groups are looked up in the realm; a RealmException is swallowed, so that line
	  // simply does not match.
	  if(server.equalsIgnoreCase(NMS.getName())) 
	  {
	  	Realm r= NMS.getRealm();
	  	try 
		{
			NMSGroup nmsg = r.getGroup(u,uid);
      			if (nmsg != null && nmsg.hasMember(u)) 
			{
        			in = true;
      			}
    		} 
		catch (RealmException e) 
		{
    		}
	   }
	   else
	   {
	   	// Groups of other domains come only from inbound groups; a null result leaves the line
	   	// unmatched.
	   	NMSGroup nmsg = NMS.get().getInboundGroup(server, group);
      		if (nmsg != null && nmsg.hasMember(u)) {
        		in = true;
      		}
	   }
        } 
	else if (type.equals("d")) {
          String sAccess = st.nextToken();
          sAccess = sAccess.trim();
          // The continue skips the access parse below, because a d line has only one field after
          // its type.
          defaultAccess = Integer.parseInt(sAccess);
          continue;
        }
	else {
          // Any other type is logged and skipped, including the "v:" line that set writes.
          Log.out.error(res.getString("unknown_p_type")+aclFile);
          continue;
        }

        if (in) {
          matched = true;
          String sAccess = st.nextToken();
          sAccess = sAccess.trim();
          int lineAccess = Integer.parseInt(sAccess);
          realAccess |= lineAccess;
        }
      } //while
    } 
    catch (Exception e) {
	aclFileExists = false;
	Log.out.error(res.getString("acl_missing")+e.toString());

    } 
    finally {
      try {
        if (reader != null) reader.close();
      }
      catch (Exception e) {}
    }

    if (!aclFileExists) {
	// if the file can't be found or parsed, return access.
	return true;
    }
    // rule 1.
    if ( (realAccess & 1) == 1) {
	return false;
    }

    // rule 2. users not included in the acl file get the default access 
    if (matched) {
      // Every requested bit must be present: requesting 6 with realAccess 2 fails.
      return ((realAccess & access) == access);
    } 
    else {
      return ((defaultAccess & access) == access);
    }
  }

  public static DestinationAccessControlList get(Destination dest, iIMUser u) throws AclException {
    DestinationAccessControlList acl = load(u, dest);
    Realm r = NMS.getRealm();
    if (acl != null) {
      // Only an access value exactly equal to MANAGE returns the list; a missing file also ends in
      // AclException.
      if (acl.getAccess(u, r) == DestinationAccessControlList.MANAGE) {
        return acl;
      }
    }

    throw new AclException(res.getString("Access_Denied"));
  }  

  public static AccessControlList getAccessControlList(Destination dest) throws AclException {
    // Loaded without a principal, so lines of this server's domain resolve locally; if loading
    // fails an empty list is returned instead of throwing.
    DestinationAccessControlList dacl = load(null, dest);
    if (dacl != null) {
      return new AccessControlListImpl(dacl);
    }
    return new AccessControlListImpl();
  }
    
  private static DestinationAccessControlList load(iIMPrincipal p, Destination dest) {
    String filename = getFilename(dest);
    BufferedReader reader = null;
    try {
      Realm r = NMS.getRealm();
      // without a principal (the archive's view) the list is read for this server's domain
      String domain = p == null ? NMS.getName() : p.getServer();
      DestinationAccessControlList ret = new DestinationAccessControlList();
      File dir = new File(NMS.getDBDir(), SUBDIR);
      File f = resolveAclFile(dir, filename);
      reader = new BufferedReader(new FileReader(f));
      // Example
      // u:<uid>:1
      // u:<uid>:2
      // u:<uid>:3
      // g:<uid>:4
      // g:<uid>:5
      // g:<uid>:6
      // d:3
      // if it is version 3 or greater, then don't migrate
      boolean migrated = (dest instanceof Room) ? false : true;

      String s;
      while ((s = reader.readLine()) != null) {
        String line = s.trim();
        if (line.equals("")) continue;
        StringTokenizer st = new StringTokenizer(line, ":");
        String type = st.nextToken();
        type=type.trim();
        if (type.equals("u")) {
          String uid = st.nextToken();
          uid = uid.trim();

          String sAccess = st.nextToken();
          sAccess=sAccess.trim();
          int lineAccess = Integer.parseInt(sAccess);
          if (!migrated && (lineAccess == 2)) {
                lineAccess = 2|4; // writemsgs, readack
          }

	  //put in the domain name if no domain name is specified in the uid. 
	  uid = StringUtility.appendDomainToAddress(uid, NMS.getName());
	  String server=StringUtility.getDomainFromAddress(uid,NMS.getName());

	  // The principal's domain decides which lines go to the realm and which are forwarded.
	  if(server.equalsIgnoreCase(domain)) {
            try {
             	 // A user the realm cannot resolve is logged and left out of the list.
             	 NMSUser nmsUser = p == null ? r.getUser(uid) : r.getUser(p, uid); 
	     	 ret.add(nmsUser.getiIMUser(), lineAccess);

            } catch (RealmException re) {
              Log.out.warning(res.getString("cant_find_user_in_acl")+re);
            }
          }else { // different domain....
            String[] remoteuids = new String[1];
            remoteuids[0] = uid;
            // Asks the remote server for the user with a GETUSERS command whose user is null.
            CommandData nc = Command.create(Command.GETUSERS,new Boolean(true), 
					    remoteuids);
            nc.user = null;
            CommandData reply = NMS.get().forwardToServer(server, nc);
            // reply is null if unable to get the remote user.
            if (reply == null) {
              String name = StringUtility.getLocalPartFromAddress(uid);
	      ret.add(new iIMUser(name,server,name), lineAccess);
            }
            else if (Command.getReplyCode(reply) < 0) {
	 	String name = StringUtility.getLocalPartFromAddress(uid);	
	      	ret.add(new iIMUser(name,server,name), lineAccess);
            }
	    else {
		// Only the first returned user is used.
		iIMUser[] gotIt = (iIMUser[])Command.getReplyArg1(reply);
		ret.add(gotIt[0],lineAccess);	
	    }
	 }
        } 
	else if (type.equals("g")) {
	  String uid = st.nextToken();
	  uid = uid.trim();
	  String sAccess = st.nextToken();
	  sAccess=sAccess.trim();
	  int lineAccess = Integer.parseInt(sAccess);
          if (!migrated && (lineAccess == 2)) {
                lineAccess = 2|4; // writemsgs, readack
          }
	  // Unlike u lines, group ids get no domain appended; a bare group id falls back to this
	  // server's name here.
	  String group = StringUtility.getLocalPartFromAddress(uid);
	  String server=StringUtility.getDomainFromAddress(uid,NMS.getName());

	  if(server.equalsIgnoreCase(domain)) {
        	try {
          		NMSGroup nmsg = r.getGroup(p, group);
	  		ret.add(nmsg.getiIMGroup(), lineAccess);
        	} 
		catch (RealmException e) {
          		// this group can't be found any more.
          		// Simply ignore it.
          		Log.out.warning("Invalid group "+uid+" in acl : "+f.getName());
        	}
	  }
	 else {
		// outboundGroup should not be used for remote 
                NMSGroup nmsg = NMS.get().getInboundGroup(server, group);
		if (nmsg != null) {
	    		ret.add(nmsg.getiIMGroup(), lineAccess);
		}
		else {
			// something is wrong with the group or the protocol to access
			// it, so just create something with the given info
			ret.add(new iIMGroup(group, server,group), lineAccess);
		} 
	 }
        }
        else if (type.equals("d")) {
          String sAccess = st.nextToken();
          sAccess=sAccess.trim();
          int lineAccess = Integer.parseInt(sAccess);
          if (!migrated && (lineAccess == 2)) {
                lineAccess = 2|4; // writemsgs, readack
          }
          ret.setDefault(lineAccess);
        }
	else if (type.equals("v")) {
          String sVersion = st.nextToken();
          // Only the exact string "3.0.1" marks the file as migrated.
          if (sVersion.equals("3.0.1")) migrated = true;
        }

      } //while s=reader.readLine()

      return ret;
    }
    catch (Exception e) {
      // Any failure gives null, which check treats as deny and getAccess as 1.
      Log.out.error(res.getString("acl_missing")+e.toString());
    }
    finally {
      try {
        if (reader != null) reader.close();
      }
      catch (Exception e) {}
    }
    return null;
  }
  
  public static void set(Destination dest, DestinationAccessControlList l, iIMUser u) throws AclException, IOException {

    // Uses check, so the numeric comparison applies and admins always pass.
    if (!check(dest, u, DestinationAccessControlList.MANAGE)) {
      throw new AclException(res.getString("Access_Denied"));
    }

    String filename = getFilename(dest);
    PrintWriter writer = null;
    try {
      File f = new File(NMS.getDBDir(), SUBDIR);
      f = resolveAclFile(f, filename);

      // Writing to a temp file and renaming keeps readers from seeing a partly written file; a
      // failed rename is only logged, and the old file stays.
      File tmpfile = PlatformUtil.getTempFile(f);

      writer = new PrintWriter(new BufferedWriter(new FileWriter(tmpfile)));
      writer.println("v:3.0.1");
      Enumeration e = l.entries();
     
      while (e.hasMoreElements()) {
        iIMPrincipal p = (iIMPrincipal)e.nextElement();
        int access = l.getAccess(p);
	String uid;
	// Local principals are stored by short name and remote ones by full UID, matching how load
	// appends this server's domain to bare ids.
	if (NMS.getName().equalsIgnoreCase(p.getServer()))
          uid = p.getName();
	else
	  uid = p.getUID();

	if (p instanceof iIMUser)
	  writer.println("u:"+uid+":"+access);
	else if (p instanceof iIMGroup)
          writer.println("g:"+uid+":"+access);
      }
      // The default goes last; load accepts it in any position.
      writer.println("d:"+l.getDefault());
      writer.close();
      writer=null;
      if (!PlatformUtil.renameTempFile(tmpfile,f)) {
        Log.out.error("Renaming the file from "+tmpfile.getAbsolutePath()+
                   " to "+f.getAbsolutePath()+" failed");
      }
    }
    catch (IOException e) {
      Log.out.error(res.getString("writing_acl")+e.toString());
      // The writer is closed on failure and the IOException is passed on to the caller.
      if (writer != null) writer.close();
      throw e;
    }
  }

  // create a new acl
    public static void createDestinationAcls(Destination dest, iIMUser u) {
	 FileWriter fw = null;
        String uid;
	// Uses the same short-name rule as set.
	if (NMS.getName().equalsIgnoreCase(((iIMPrincipal)u).getServer()))
          uid = ((iIMPrincipal)u).getName();
        else
          uid = ((iIMPrincipal)u).getUID();

     	try {
       		File f = new File(NMS.getDBDir(), SUBDIR);
       		// A failed mkdirs is only logged; the write below then fails and is logged as well.
       		if (!f.exists() && !f.mkdirs())
	  		Log.out.error("Unable to create dir: "+f.toString());
       		String filename = getFilename(dest);
       		f= resolveAclFile(f,filename);
       		fw = new FileWriter(f);
       		// Writes a single creator line with no version or d line; for a room, load treats the
       		// file as unmigrated, which leaves 14 unchanged.
       		fw.write("u:"+uid+":"+14);

       		fw.close();
     	} catch (Exception e) {
       		// Errors are logged only, so a destination can exist without an acl file, and check
       		// then denies everyone but admins.
       		Log.out.error(res.getString("creating_acl_for")+ dest.getName());
     	}
	finally {
       		try {
	   		if (fw!= null) fw.close();
			} catch (Exception e) {}
     		}

   }	

    public static void deleteDestinationAcls(Destination dest) {
	File sub =new File(NMS.getDBDir(),SUBDIR);
	String filename  = getFilename(dest);
	File f;
	try {
		// A name that resolves outside the acls directory is logged and nothing is deleted.
		f = resolveAclFile(sub,filename);
	} catch (IOException e) {
		Log.out.error(res.getString("delete_failed")+filename);
		return;
	}
	// A failed delete, including a file that does not exist, is logged and not reported to the
	// caller.
	if (!f.delete()) {
		Log.out.debug("deleteDestinationAcls failed to delete"+f.toString());
		Log.out.error(res.getString("delete_failed")+f.toString());
	}
    }

}
