/*
 * Keeps users and groups for the server's own domain in two in-memory tables, and answers Realm's
 * lookup, search and password-check calls from them. The tables are loaded from users.cfg and
 * groups.cfg in the config directory. readIn rebuilds both tables only when either file's
 * modification time has moved past the one last loaded. resync calls readIn again before letting
 * Realm drop its group cache. The add, delete and password setters change the tables directly and
 * set a flag that makes every later readIn return without reading, so edits stay in memory until
 * saveOut writes both files back in the line formats readIn parses. Ids are lower-cased on both
 * store and lookup, so they match case-insensitively.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.meltatra.im.util.WildCardPattern;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

//realm based on the users.cfg and groups.cfg files
public class PasswordFileRealm extends Realm {
    
    private static final String userFileName = "users.cfg";
    private static final String groupFileName = "groups.cfg";
    
    
    
    /**
     * Pairs a user's iIMUser with its plain-text password from users.cfg; a null password means
     * _auth never accepts that user.
     */
    class User {
        iIMUser u;
        String password;
    }
    
    private Hashtable groupHT = new Hashtable();      // key=Group id, Value=NMSGroup objects
    private Hashtable userHT = new Hashtable();       // key=User id, Value=User objects
    SafeResourceBundle res = new SafeResourceBundle("com.meltatra.im.server.NMSBundle");
    
    /**
     * Both start at zero, which the first readIn compares against; File.lastModified also gives
     * zero for a missing file, so with neither file present the first load reads nothing and the
     * tables stay empty.
     */
    long um; //last modified date of users.cfg
    long gm; //last modified date of groups.cfg
    
    /**
     * Set by every mutator; once true, readIn and therefore resync no longer reload the files, so
     * in-memory edits are not replaced by the file contents.
     */
    private boolean mod = false;
    
    /**
     * Loads the files once at construction; a malformed line, or only one of the two files being
     * present, makes construction fail with the thrown exception.
     */
    public PasswordFileRealm()  throws RealmException, FileNotFoundException,  IOException {
        readIn();
    }
    public void stop() {
    }
    /**
     * readIn must succeed before super.resync clears Realm's NMSGroup cache, so that cache is only
     * dropped once new tables are in place; on any failure the error is logged and both the tables
     * and the cache stay as they were.
     */
    public void resync() {
       try {
            readIn();
            super.resync();
       } catch (Exception e) {
            Log.out.error("[password] Reload password files failed "+e);
       }
    }
    /**
     * Returns the table's own NMSGroup, so the members readIn added are visible to callers;
     * Realm.getGroup then caches the result per iIMGroup.
     */
    public NMSGroup _getNMSGroup(iIMPrincipal principal, iIMGroup nlg) throws RealmException {
        NMSGroup g = (NMSGroup)groupHT.get(((iIMPrincipal)nlg).getName().toLowerCase());
        if (g != null) return g;
        
        throw new RealmException(res.getString("group") + ((iIMPrincipal)nlg).getName() + " " + res.getString("does_not_exist"));
        
    }
    /**
     * The array is sized from the table before the walk; its order follows the Hashtable's
     * enumeration, not file order.
     */
    public iIMGroup [] _getiIMGroups() {
           iIMGroup [] ret = new iIMGroup[groupHT.size()];
           int i= 0;
           NMSGroup g;
           for (Enumeration e=groupHT.elements(); e.hasMoreElements();) {
               g = (NMSGroup)e.nextElement();
               ret[i++] = g.getiIMGroup();
           }
           return ret;
    }
    public iIMGroup [] _getiIMGroups(String searchBase) {
        return _getiIMGroups(); // searchbase is ignored
    }
    /**
     * Lookup by distinguished name is not supported by this realm and always yields null.
     */
    public iIMGroup _getiIMGroup(String dn, String domainName) {
        return null;
    }
    
    public iIMGroup _getiIMGroup(iIMPrincipal principal, String uid) throws RealmException {
        uid = uid.toLowerCase();
        NMSGroup nmsg = (NMSGroup)groupHT.get(uid);
        if (nmsg != null) return nmsg.getiIMGroup();
        
        throw new RealmException("[password] group not found:" + uid);
    }
    /**
     * The principal's server is passed only as a search base, which the overload below ignores.
     */
    public iIMUser _getiIMUser(iIMPrincipal principal, String uid) throws RealmException {
        return _getiIMUser(principal.getServer(), uid);
    }
    
    /**
     * Realm appends a domain to ids before asking, so only the part
     * StringUtility.getLocalPartFromAddress returns is looked up, lower-cased.
     */
    public iIMUser _getiIMUser(String searchBase, String uid) throws RealmException {
        uid = StringUtility.getLocalPartFromAddress(uid);
        uid = uid.toLowerCase(); // cache stores lower case names
        User u = (User)userHT.get(uid);
        if (u != null) return u.u;
        
        Log.out.info("[password] user not found " +uid);
        
        throw new RealmException("[password] " + uid + " not found.");
    }
    
    /**
     * Returns null rather than throwing for every failure: a wrong password, a user stored without
     * one, or an unknown name, whose RealmException is caught by this method's own handler and
     * only logged. Realm.auth treats null as failed authentication.
     */
    public iIMUser _auth(String name, String possiblePass) throws RealmException {
        try {
            User u = (User)userHT.get(name.toLowerCase());
            if (u == null) throw new RealmException("[password] " + name + " not found.");
            
            String realPass = u.password;
            if (realPass != null && realPass.equals(possiblePass)) {
                Log.out.debug("[password] authenticated " + name + " using password file" );
                return u.u;
            } else {
                Log.out.info("[password] authentication failed for " + name );
            }
        } catch (Exception e) {
            Log.out.error("[password] error while authentication " + name + " : " +e.toString());
        }
        return null;
    }
    private boolean _isMatch(String comp, String start, String end) {
        Log.out.debug("[password] match("+comp+", " + start +", " + end + ")");
        if (end == null) {
            if (comp.startsWith(start)) return true;
        } else {
            if (comp.startsWith(start) && comp.endsWith(end)) return true;
        }
        return false;
    }    
    
    /**
     * With byid a user matches when the pattern fits either its name or its UID, otherwise only
     * its display name; all comparisons ignore case.
     */
    private Vector _searchUsers(WildCardPattern wcp,  iIMUser [] allUsers, boolean byid) {
        int i;
        Vector foundUsers = new Vector();
        for (i = 0; i < allUsers.length; i++) {
            if (byid ? wcp.matchIgnoreCase(allUsers[i].getName()) || wcp.matchIgnoreCase(allUsers[i].getUID())
                     : wcp.matchIgnoreCase(allUsers[i].getDisplayName()))
                foundUsers.add(allUsers[i]);
        }
        return foundUsers;
    }
    private Vector _searchGroups(WildCardPattern wcp,  iIMGroup [] allGroups, boolean byid) {
        int i;
        Vector foundGroups = new Vector();
        for (i = 0; i < allGroups.length; i++) {
            if (byid ? wcp.matchIgnoreCase(allGroups[i].getName()) || wcp.matchIgnoreCase(allGroups[i].getUID())
                     : wcp.matchIgnoreCase(allGroups[i].getDisplayName()))
                foundGroups.add(allGroups[i]);
        }
        return foundGroups;
    }
    
    public UserSearchReply _search(iIMPrincipal principal, String pattern, boolean byid, String filter ) {
      return _search(pattern, byid);
    }
    public UserSearchReply _search(String base, String pattern, boolean byid, String filter) {
      return _search(pattern, byid);
    }
    public UserSearchReply _search(String filter, String base) {
      return _search(filter, true);
    }
    
    /**
     * Users come first in the reply, followed by groups, both matched with the same pattern; no
     * matches still gives an OK reply with a zero-length array. The public overloads drop their
     * base, filter and principal arguments before calling here.
     */
    private UserSearchReply _search(String pattern, boolean byid) {

        WildCardPattern wcp = new WildCardPattern(pattern);
        iIMPrincipal [] p = null;
        Vector v = new Vector();
         iIMUser [] allUsers = getUsers();
         Vector newv = _searchUsers(wcp, allUsers, byid);
         v.addAll(newv);
         
         iIMGroup [] allGroups = _getiIMGroups();
         newv = _searchGroups(wcp, allGroups, byid);
         v.addAll(newv);
                  
         p = new iIMPrincipal[v.size()];
         v.copyInto(p);
         
         return new UserSearchReply(UserSearchReply.OK, p);
    }
    
    /**
     * groups.cfg is parsed before users.cfg because each user line names groups that must already
     * be in the new group table to receive the user as a member.
     */
    private void readIn() throws RealmException, FileNotFoundException,  IOException  {
       
        if (mod) return;
        
        File uf = new File(NMS.getConfigDir(), userFileName);
        File gf = new File(NMS.getConfigDir(), groupFileName);
        
        long newum =  uf.lastModified();
        long newgm = gf.lastModified();
        
        // Both files are reloaded together when either has a newer modification time; an unchanged
        // pair skips parsing entirely.
        if (newum <= um && newgm <= gm) return;
        
        // read into new tables: a file with a format error leaves the loaded ones, and their
        // dates, so the next resync reads the files again
        Hashtable groupHT = new Hashtable();
        Hashtable userHT = new Hashtable();
        String line;
        
        File f = new File(NMS.getConfigDir(), groupFileName);
        BufferedReader d = new BufferedReader(new FileReader(f));
        
        while ((line=d.readLine()) != null) {
            line = line.trim();
            if (line.equals("")) continue;
            // Each group line is uid:displayname; StringTokenizer skips empty tokens and anything
            // after a second colon is ignored, so staff::Staff Team:x loads uid staff with display
            // name Staff Team.
            StringTokenizer st = new StringTokenizer(line, ":");
            if (!st.hasMoreTokens()) throw new RealmException(res.getString("bad_group_format_at") + line);
            String uid = st.nextToken();
            uid = uid.trim();
            int n = uid.indexOf('@');
            // Group ids may not carry a domain; the table key is lower-cased while the iIMGroup
            // keeps the spelling from the file.
            if (n != (-1)) throw new RealmException("@ is not allowed in group uid " + uid );
            if (!st.hasMoreTokens()) throw new RealmException(res.getString("bad_group_format_at1") +line);
            String displayname = st.nextToken();
            displayname = displayname.trim();
            
            iIMGroup g = new iIMGroup(uid, NMS.getName(), displayname);
            NMSGroup nmsg =new NMSGroup(g);
            groupHT.put(uid.toLowerCase(), nmsg);
        }
        d.close();
        
        
        int lineIndex;
        int findIndex;
        f = new File(NMS.getConfigDir(), userFileName);
        d = new BufferedReader(new FileReader(f));
        
        // Each user line is uid:password:displayname:groups, split at the first three colons; for
        // example alice:pw:Alice:staff, admin gives user alice, password pw, display name Alice,
        // and membership in staff and admin.
        while ((line=d.readLine()) != null) {
            line = line.trim();
            if (line.equals("")) continue;
            
            lineIndex = 0;
            findIndex = line.indexOf(":", lineIndex);
            if (findIndex == -1) throw new RealmException(res.getString("bad_group_format_at2") + line);
            String user = line.substring(lineIndex, findIndex);
            lineIndex = findIndex + 1;
            user = user.trim();
            
            int n = user.indexOf('@');
            if (n != (-1)) throw new RealmException("@ is not allowed in user uid " + user);
            
            
            findIndex = line.indexOf(":", lineIndex);
            if (findIndex == -1) throw new RealmException(res.getString("bad_group_format_at3") + line);
            String pass = line.substring(lineIndex, findIndex);
            lineIndex = findIndex + 1;
            pass = pass.trim();
            if (pass.equals("*")) pass = null; // saveOut's mark of a user without a password
            
            
            findIndex = line.indexOf(":", lineIndex);
            if (findIndex == -1) throw new RealmException(res.getString("bad_group_format_at1") + line);
            String displayname = line.substring(lineIndex, findIndex);
            lineIndex = findIndex + 1;
            displayname = displayname.trim();
            
            String g = line.substring(lineIndex, line.length());
            g = g.trim();
            
            iIMUser nlu = new iIMUser(user, NMS.getName(), displayname, null);
            
            StringTokenizer gst = new StringTokenizer(g, ",");
            String groupid;
            NMSGroup ng;
            // Group names not defined in groups.cfg are skipped without error.
            while (gst.hasMoreElements()) {
                groupid = gst.nextToken();
                groupid = groupid.trim();
                ng = (NMSGroup)groupHT.get(groupid.toLowerCase());
                if (ng != null) ng.addMember(nlu);
            }
            User u = new User();
            u.u = nlu;
            u.password = pass;
            // A later line with the same id, in any case, replaces the earlier user in the table,
            // though the groups that line named keep the earlier user as a member.
            userHT.put(user.toLowerCase(),u);
            
            Log.out.debug("Loaded user from password files: " + displayname + " <" + nlu.getUID() + ">");
        }
        
        d.close();
        this.groupHT = groupHT;
        this.userHT = userHT;
        // The dates stored are those read before parsing, so a file rewritten during the parse
        // still looks newer on the next resync and is read again.
        um = newum;
        gm = newgm;
        
    }
    
    //save out user and group files to disk
    public void saveOut() {
        // Writes groups.cfg first as uid:displayname lines, then users.cfg as
        // uid:password:displayname:groups lines, each replacing the whole file. Any failure is
        // logged and stops the save, which can leave groups.cfg rewritten while users.cfg is not.
        PrintWriter out;
        File f;
        try {
            f = new File(NMS.getConfigDir(), groupFileName);
            out = new PrintWriter(new BufferedWriter(new FileWriter(f)));
            
            for (Enumeration e =groupHT.elements(); e.hasMoreElements();) {
                NMSGroup g = (NMSGroup)e.nextElement();
                out.println(g.getiIMGroup().getName() + ":" + g.getiIMGroup().getDisplayName());
            }
            out.close();
            
            
            f = new File(NMS.getConfigDir(), userFileName);
            out = new PrintWriter(new BufferedWriter(new FileWriter(f)));
            
            for (Enumeration e =userHT.elements(); e.hasMoreElements();) {
                User u = (User)e.nextElement();
                String pass = u.password;
                // A null or empty password is written as *, which readIn turns back into null, so
                // both come back as a user without a password.
                if (pass == null || pass.equals("")) pass = "*";
                
                String groupsString="";
                // Membership is recomputed for each user by asking every group, so the groups
                // field lists, comma-separated in getGroups order, each group that holds the user.
                NMSGroup g[] = getGroups();
                for (int i=0; i < g.length; i++) {
                    if (g[i].hasMember(u.u)) {
                        if (!groupsString.equals("")) groupsString = groupsString + ",";
                        groupsString = (groupsString + g[i].getiIMGroup().getName());
                    }
                }
                out.println(u.u.getName() + ":" + pass + ":" + u.u.getDisplayName() + ":" + groupsString );
            }
            out.close();
            
        } catch (Exception e) {
            Log.out.error(res.getString("unable_to_save") + e.toString());
        }
        
    }
    
    /**
     * An existing group with the same id in any case is replaced by the new NMSGroup; nothing
     * reaches disk until saveOut.
     */
    public NMSGroup addGroup(String uid, String displayname) throws RealmException{
        
        mod = true;
        iIMGroup g = new iIMGroup(uid, NMS.getName(), displayname);
        NMSGroup nmsg =new NMSGroup(g);
        groupHT.put(uid.toLowerCase(), nmsg);
        return nmsg;
    }
    
    /**
     * The new user has no password, so _auth rejects them until setPassword is called; an existing
     * user with the same id in any case is replaced.
     */
    public iIMUser addUser(String uid, String displayname) throws RealmException {
        
        mod = true;
        iIMUser nlu = new iIMUser(uid, NMS.getName(), displayname);
        User u = new User();
        u.u = nlu;
        userHT.put(uid.toLowerCase(),u);
        return nlu;
    }
    public void deleteGroup(String uid) throws RealmException {
        mod = true;
        groupHT.remove(uid.toLowerCase());
    }
    /**
     * StringUtility reduces uid to its local part for the table key and adds the server's name to
     * it for removal from the groups.
     */
    public void deleteUser(String uid) throws RealmException {
        
        mod = true;
        userHT.remove(StringUtility.getLocalPartFromAddress(uid).toLowerCase());
        NMSGroup [] ga = getGroups();
        for (int i = 0; i < ga.length; i++) {
            ga[i].removeMember(StringUtility.appendDomainToAddress(uid, NMS.getName())); // members are kept by full id
        }
        
    }
    
    /**
     * Each group goes through Realm.getGroup, so its NMSGroup also lands in Realm's group cache.
     */
    public NMSGroup [] getGroups() throws RealmException {
        
        iIMGroup nlga[] = _getiIMGroups();
        NMSGroup nmsga[] = new NMSGroup[nlga.length];
        for (int i=0; i < nlga.length; i++) {
            nmsga[i] = getGroup(null, ((iIMPrincipal)nlga[i]).getName());
        }
        return nmsga;
    }
    /**
     * Order follows the Hashtable's enumeration.
     */
    public iIMUser [] getUsers() {
        iIMUser ua[] = new iIMUser[userHT.size()];
        
        Enumeration e = userHT.elements();
        
        int i = 0;
        User u;
        while (e.hasMoreElements()) {
            u = (User)e.nextElement();
            ua[i] = u.u;
            i++;
        }
        return ua;
    }
    /**
     * mod is set even when no user has that name, which still stops later file reloads.
     */
    public void setPassword(iIMUser nlu, String password) {
        mod = true;
        User u = (User)userHT.get(nlu.getName().toLowerCase());
        if (u != null) u.password = password;
    }
    /**
     * Returns an empty string for an unknown user but null for a known user without a password.
     */
    public String getPassword(iIMUser nlu) {
        User u = (User)userHT.get(nlu.getName().toLowerCase());
        if (u != null)  return u.password;
        return "";
    }
    
    public String getSearchBase(iIMPrincipal u) throws RealmException {
        return "";
    }
    
}
