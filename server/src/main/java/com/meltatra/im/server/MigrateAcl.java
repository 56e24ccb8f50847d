/*
 * Migrates file-based IM access lists into policies and roles, using a PolicyManager and an
 * AMStoreConnection. main parses -c, loads settings and calls init(), which fills the shared
 * static state (token, pm, ld, searchBase and the two filters) that every later step reads, so
 * init must succeed first. Each migrate call reads one .acl file of u:, g: and d: lines. d lines
 * rewrite one action of the default policy rule, u lines resolve to user DNs added to a role, and
 * g lines resolve to group DNs added as LDAPGroups subjects of a policy. done() closes the LDAP
 * connection last.
 */
package com.meltatra.im.server;

import com.meltatra.am.sdk.AMRole;
import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.im.util.StringUtility;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;
import com.sun.identity.authentication.internal.AuthContext;
import com.sun.identity.authentication.internal.AuthPrincipal;
import com.sun.identity.policy.Policy;
import com.sun.identity.policy.PolicyManager;
import com.sun.identity.policy.Rule;
import com.sun.identity.policy.SubjectTypeManager;
import com.sun.identity.policy.interfaces.Subject;
import com.sun.im.identity.util.Auth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 * Migration tool used to migrate IM access control settings from the file-based
 * format to Identity Server policies and roles. The source for the file-based
 * access controls is the acls subdirectory of the instance config directory.
 * Individual ACL files have a .acl suffix.
 *
 * The <b>sysAdmin</b> file is used to provide full access to the IMAdminUser
 * role for administring Instant Messaging and Presence.
 *
 * Other acl files are used to set default access for the following services:
 *
 * <ul>
 * <li> sysTopicsAdd.acl Manage News Channels
 * <li> sysSendAlerts.acl Send Alerts
 * <li> sysRoomsAdd.acl Manage Conference Rooms
 * <li> sysSaveUserSettings.acl Manage User Settings
 * <li> sysWatch.acl Watch presence changes
 * </ul>
 *
 * <p>
 *
 * Nothing is migrated while iim.policy.store is set to identity.
 */
public final class MigrateAcl {

    public static final String IM_SERVICE = "SunIM";

    public static final String PRESENCE_SERVICE = "SunPresence";

    // default config files
    private static String _configFile = "../config/iim.conf";

    // instance dir
    private static String _instanceDir;

    // set when the policy store is already identity
    private static boolean _migrated = false;

    /**
     * Suffix that getFile appends to each ACL key.
     */
    static final String EXT = ".acl";

    static final String SUBDIR = "acls";

    /**
     * Set by init and used by migrate and migrateAdmin to read, rewrite and save policies. It
     * stays null when the store is already identity, and in that case main exits before any
     * migration runs.
     */
    private static PolicyManager pm = null;

    private static AuthContext lc = null;

    /**
     * LDAP connection opened by init with the admin DN and password. getUserDN and getGroupDN
     * search through it, and done() closes it.
     */
    private static LDAPConnection ld = null;

    /**
     * Search base for user and group lookups. It is also appended to role names to build role DNs,
     * e.g. cn=IMAdminUser,<searchBase>.
     */
    private static String searchBase = null;

    /**
     * Login filter in which the literal {0} is replaced by the uid being looked up.
     */
    private static String uidSearchFilter = null;

    /**
     * Group filter, used as is; getGroupDN picks the wanted group by comparing DNs, not through
     * the filter.
     */
    private static String groupSearchFilter = null;

    /**
     * Admin session token, set by getToken and passed to PolicyManager and AMStoreConnection.
     */
    private static SSOToken token = null;

    /**
     * Creates a token for the admin DN and password from Auth, stores it in the static field and
     * also returns it. On any failure the error is logged and the previous field value is
     * returned, which is null before the first success.
     */
    static SSOToken getToken() {
        try {
            String bindDN = Auth.getAdminDN();
            String password = Auth.getAdminPassword();
            SSOTokenManager manager = SSOTokenManager.getInstance();
            token = manager.createSSOToken(new AuthPrincipal(bindDN), password);
        } catch (Exception e) {
            Log.out.error("(MigrateAcl) getToken exception: " + e.toString());
        }

        return token;
    }

    /**
     * Builds <instancedir>/config from the instance dir that init reads, so it gives a usable path
     * only after init.
     */
    private static String getConfigDir() {
        return _instanceDir + File.separator + "config";
    }

    /**
     * Maps an ACL key to its file: key sysWatch with instance dir /opt/im gives
     * /opt/im/config/acls/sysWatch.acl where the separator is /. Existence is not checked here; a
     * missing file shows up as an exception when it is opened.
     */
    private static File getFile(String key) {

        String filename = key + EXT;

        File f = new File(getConfigDir(), SUBDIR);

        return new File(f, filename);
    }

    /**
     * Reads the settings, obtains the policy manager and connects to the
     * LDAP server.
     *
     * @return false if initialization failed
     *
     */
    private static boolean init() {
        Log.out.debug("(MigrateAcl) init");

        ServerConfig sc = ServerConfig.getServerConfig();
        // The log level comes from the settings and defaults to ERROR, so the debug lines below
        // appear only when configured.
        Log.out.setLogLevel(sc.getSetting("iim_server.loglevel", "ERROR"));

        _instanceDir = sc.getSetting("iim.instancedir", ".");

        // A missing iim.policy.store setting counts as identity, so migration runs only when the
        // setting is present and holds something else.
        String version = sc.getSetting("iim.policy.store", "identity");

        // Returning true with _migrated set skips the LDAP and policy setup; main checks the flag
        // and exits before any migrate call.
        if (version.equals("identity")) {
            _migrated = true;
            return true;
        }
        searchBase = LDAPRealm.removeSpaces(sc.getSetting(
                "iim_ldap.searchbase", ""));

        uidSearchFilter = sc
                .getSetting("iim_ldap.loginfilter",
                        "(&(objectclass=inetorgperson)(uid={0}))");

        groupSearchFilter = sc
                .getSetting("iim_ldap.groupbrowsefilter",
                        "(objectclass=groupofuniquenames)");

        Log.out.debug("(MigrateAcl) searchBase: " + searchBase);

        Log.out.debug("(MigrateAcl) uidSearchFilter: " + uidSearchFilter);

        Log.out.debug("(MigrateAcl) groupSearchFilter: " + groupSearchFilter);

        // The token and policy manager are obtained before the LDAP connection. A failure here
        // ends init with false, and no connection is opened.
        try {
            token = getToken();

            pm = new PolicyManager(token);
        } catch (Exception e) {
            Log.out.error("(MigrateAcl) init exception: " + e.toString());

            return false;
        }

        try {

            String ldapServer = sc.getSetting("iim_ldap.host", "");

            // The host setting may carry a port after a colon. host.example:1389 gives host
            // host.example and port 1389, and a plain host gives port 389. A string starting with
            // a colon (n = 0) is kept whole as the host, with port 389. A non-numeric port makes
            // parseInt throw, which the generic catch turns into false.
            int n = ldapServer.indexOf(':');

            String ldapHost = null;

            int ldapPort = 389;

            if (n <= 0) {
                ldapHost = ldapServer;
                ldapPort = 389;
            } else {
                ldapHost = ldapServer.substring(0, n);
                ldapPort = Integer.parseInt(ldapServer.substring(n + 1));
            }
            Log.out.debug("(MigrateAcl) ldapHost: " + ldapHost);
	    Log.out.debug("(MigrateAcl) ldapPort: " + ldapPort);
            ld = new LDAPConnection();

            // The first argument is the LDAP protocol version; the bind uses the same admin
            // credentials as the token.
            ld.connect(3, ldapHost, ldapPort,
                    Auth.getAdminDN(), Auth.getAdminPassword());
        } catch (LDAPException le) {
            Log.out.error("(MigrateAcl) Failed to init ldap host : "
                    + le.toString());

            return false;
        } catch (Exception e) {
            Log.out.error("(MigrateAcl) Failed to init ldap host : "
                    + e.toString());

            return false;
        }
        return true;
    }

    /**
     * Closes the LDAP connection if init opened it; a failure while disconnecting is ignored.
     */
    private static void done() {

        if (ld != null && ld.isConnected()) {
            try {
                ld.disconnect();
            } catch (LDAPException e) {
            }
        }
    }

    /**
     * Resolves a uid to a user DN by subtree search; with the default filter, uid user1 gives
     * (&(objectclass=inetorgperson)(uid=user1)). Only entries whose first uid value equals the
     * uid, ignoring case, count, and the first such entry wins. Returns null when nothing matches
     * or the search throws an LDAPException, and callers then skip that user.
     */
    private static String getUserDN(String uid) {

        String userDN = null;

        int searchScope = LDAPConnection.SCOPE_SUB;

        String[] getAttrs = { "cn", "uid" }; // DNs and attributes

        try {
            String searchfor = StringUtility.replaceString("{0}", StringUtility.unquoteSpecialCharacters(uid),
                    uidSearchFilter);

            Log.out.debug("(MigrateAcl) searchfilter: " + searchfor);

            LDAPSearchResults res = ld.search(searchBase, searchScope,
                    searchfor, getAttrs, false);

            while (res.hasMoreElements()) {

                LDAPEntry entry = res.next();

                LDAPAttribute attr = entry.getAttribute("uid");

                Enumeration vals = attr.getStringValues();

                String val = null;

                if (vals != null) {
                    val = (String) vals.nextElement();
                }
                if (val != null && val.equalsIgnoreCase(uid)) {
                    userDN = entry.getDN();

                    Log.out.debug("(MigrateAcl) Found userDN: " + userDN);

                    break;
                }
            }
        } catch (LDAPException e) {
            Log.out.error("(MigrateAcl) Failed to search for uid - " + uid
                    + " : " + e.toString());
        }
        return userDN;
    }

    /**
     * Returns the DN of the first entry that matches the group browse filter under the search base
     * and whose DN equals the given string, ignoring case. A g: line must therefore hold the full
     * group DN; any other form yields null, and the group is skipped. An LDAPException is logged
     * and also yields null.
     */
    private static String getGroupDN(String group) {

        String groupDN = null;

        int searchScope = LDAPConnection.SCOPE_SUB;

        String[] getAttrs = { "cn", "dn" }; // DNs and attributes

        try {

            LDAPSearchResults res = ld.search(searchBase, searchScope,
                    groupSearchFilter, getAttrs, false);

            while (res.hasMoreElements()) {

                LDAPEntry entry = res.next();

                String dn = entry.getDN();

                if (dn != null && dn.equalsIgnoreCase(group)) {
                    groupDN = dn;

                    Log.out.debug("(MigrateAcl) Found groupDN: " + groupDN);

                    break;
                }
            }
        } catch (LDAPException e) {
            Log.out.error("(MigrateAcl) Failed to search for group - " + group
                    + " : " + e.toString());
        }
        return groupDN;
    }

    /**
     * Migrate file based access controls for the given service.
     *
     * @param f acl file to read
     * @param service service name
     * @param attr action whose default access is set
     * @param policyString policy that listed groups are added to
     * @param roleString role that listed users are added to
     *
     */
    private static void migrate(File f, String service, String attr,
            String policyString, String roleString) {

        BufferedReader d = null;

        Log.out.debug("(MigrateAcl) migrating access based on "
                + f.getAbsolutePath() + " for attribute " + attr);

        // The rule that d lines rewrite depends on the service: SunIM selects IMDefaultRule, and
        // any other service selects PresenceDefaultRule.
        String defaultRule = null;

        if (service.equals("SunIM"))
            defaultRule = "IMDefaultRule";
        else
            defaultRule = "PresenceDefaultRule";

        // Becomes true only when a d line grants this action. While it stays false, the collected
        // users and groups are applied after the whole file has been read.
        boolean defaultAccess = false;

        Set userList = new HashSet();

        Set groupList = new HashSet();

        try {
            d = new BufferedReader(new FileReader(f));

            String s;

            // Each line is type:value; g:cn=admins,o=example gives type g and value
            // cn=admins,o=example. Text after a second colon is dropped. Blank lines and lines
            // without two tokens, such as u: alone, are skipped, and unknown types are ignored.
            while ((s = d.readLine()) != null) {
                s = s.trim();

                if (s.equals(""))
                    continue;

                StringTokenizer st = new StringTokenizer(s, ":");

                int n = st.countTokens();

                if (n < 2)
                    continue;

                String type = st.nextToken();

                type = type.trim();

                String value = st.nextToken();

                value = value.trim();

                // Users and groups are only collected here, in sets so duplicates collapse; the
                // lookups wait until the end of the file.
                if (type.equals("u")) {
                    userList.add(value);

                    continue;
                }

                if (type.equals("g")) {
                    groupList.add(value);

                    continue;
                }

                // A d line reads the shared default policy and copies every action of the selected
                // rule into a new map. Only the action matching attr, ignoring case, is changed:
                // it becomes allow when the value is true (ignoring case) and deny for any other
                // value. The rule is then replaced and the policy saved, and each further d line
                // repeats this.
                if (type.equals("d")) {
                    Policy p = pm
                            .getPolicy("Default instant messaging and presence access");

                    Rule r = p.getRule(defaultRule);

                    Map actionValues = r.getActionValues();

                    Map newActions = new HashMap();

                    if (actionValues != null && !actionValues.isEmpty()) {
                        Iterator i = actionValues.keySet().iterator();

                        while (i.hasNext()) {
                            String action = (String) i.next();

                            Set values = (Set) actionValues.get(action);

                            if (action.equalsIgnoreCase(attr)) {
                                String v = "deny";
                                String val = null;
                                if (value.equalsIgnoreCase("true")) {
                                    v = "allow";
                                    defaultAccess = true;
                                }
                                // The existing value set is cleared and reused, so the action ends
                                // up with exactly one value.
                                values.clear();
                                values.add(v);
                            }
                            newActions.put(action, values);
                        }
                    }
                    // A new Rule with the same name, service type and resource replaces the old
                    // one and carries the edited action map.
                    Rule nr = new Rule(defaultRule, r.getServiceTypeName(), r
                            .getResourceName(), newActions);

                    p.replaceRule(nr);

                    Log.out.debug("(MigrateAcl) replace policy rule: " + nr);

                    pm.replacePolicy(p);
                }
            }

            // When the default grants the action, the u and g entries are not applied. Otherwise
            // the role DN is cn=<roleString>,<searchBase>, e.g. cn=IM News Administrator,o=example
            // for news channels.
            if (!defaultAccess) {
                if (userList.size() > 0 || groupList.size() > 0) {

                    AMStoreConnection connection = new AMStoreConnection(
                            token);

                    String roleDN = "cn=" + roleString + ","
                            + searchBase;

                    AMRole role = connection.getRole(roleDN);

                    Set addList = new HashSet();

                    if (userList.size() > 0) {

                        Iterator i = userList.iterator();

                        while (i.hasNext()) {

                            // Users whose uid does not resolve are left out rather than failing
                            // the whole file.
                            String userDN = getUserDN((String) i.next());

                            if (userDN != null) {
                                addList.add(userDN);
                            }
                        }
                    }
                    role.addUsers(addList);
                    if (groupList.size() > 0) {
                        Iterator i = groupList.iterator();

                        while (i.hasNext()) {
                            // Each resolved group re-reads the named policy, adds an LDAPGroups
                            // subject holding that one DN under the name ldapgroups, and saves the
                            // policy before the next group.
                            String groupDN = getGroupDN((String) i.next());

                            if (groupDN != null) {
                                SubjectTypeManager stm = pm
                                        .getSubjectTypeManager();

                                Policy p = pm.getPolicy(policyString);

                                Subject subject = stm.getSubject("LDAPGroups");

                                Set subjectValues = new HashSet();

                                subjectValues.add(groupDN);

                                subject.setValues(subjectValues);

                                p.addSubject("ldapgroups", subject);

                                pm.replacePolicy(p);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing file, ends only this file; main goes on to the next
            // service.
            Log.out.warning("(MigrateAcl) migrate exception: " + e.toString());
        } finally {
            // The reader is closed whether or not the migration succeeded.
            try {
                if (d != null)
                    d.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each of these wrappers pairs one ACL file with its service, action, group policy and user
     * role.
     */
    static void migrateTopicsAddDel() {
        migrate(getFile("sysTopicsAdd"), IM_SERVICE, "sunIMAllowNewsManage",
                "Ability to manage instant messaging news channels",
                "IM News Administrator");
    }

    static void migrateSendAlerts() {
        migrate(getFile("sysSendAlerts"), IM_SERVICE,
                "sunIMAllowAlertsSend",
                "Ability to send instant messaging alerts",
                "IM Allow Send Alerts Role");
    }

    static void migrateRoomsAddDel() {
        migrate(getFile("sysRoomsAdd"), IM_SERVICE,
                "sunIMAllowForumManage",
                "Ability to manage instant messaging conference rooms",
                "IM Conference Rooms Administrator");
    }

    static void migrateSaveUserSettings() {
        migrate(getFile("sysSaveUserSettings"), IM_SERVICE,
                "sunIMAllowUserSettings",
                "Ability to change own instant messaging user settings",
                "IM Allow User Settings Role");
    }

    /**
     * Watch is the only wrapper using the presence service, so its d line edits
     * PresenceDefaultRule.
     */
    static void migrateWatch() {
        migrate(getFile("sysWatch"), PRESENCE_SERVICE,
                "sunPresenceAllowAccess",
                "Ability to watch changes on other instant messaging users",
                "IM Allow Watch Changes Role");
    }

    /**
     * Migrates sysAdmin.acl, where d lines and unknown types are ignored. Users from u lines are
     * collected and added to the cn=IMAdminUser,<searchBase> role in one call at the end. Each
     * resolved g line is added at once as an LDAPGroups subject of the administration policy. Any
     * exception is logged and ends the admin migration.
     */
    static void migrateAdmin() {

        BufferedReader d = null;

        Log.out.debug("(MigrateAcl) migrating sysAdmin");

        Set userList = new HashSet();

        AMRole role = null;

        try {
            File f = getFile("sysAdmin");

            d = new BufferedReader(new FileReader(f));

            AMStoreConnection connection = new AMStoreConnection(

            token);

            String roleDN = "cn=IMAdminUser,"
                    + searchBase;

            role = connection.getRole(roleDN);

            String s;

            while ((s = d.readLine()) != null) {
                s = s.trim();

                if (s.equals(""))
                    continue;

                StringTokenizer st = new StringTokenizer(s, ":");

                int n = st.countTokens();

                if (n < 2)
                    continue;

                String type = st.nextToken();

                type = type.trim();

                String value = st.nextToken();

                value = value.trim();

                if (type.equals("u")) {

                    String userDN = getUserDN(value);

                    if (userDN != null) {
                        userList.add(userDN);
                    }
                } else if (type.equals("g")) {
                    String groupDN = getGroupDN(value);

                    if (groupDN != null) {
                        SubjectTypeManager stm = pm.getSubjectTypeManager();

                        Policy p = pm
                                .getPolicy("Ability to administer Instant Messaging and Presence Service");

                        Subject subject = stm.getSubject("LDAPGroups");

                        Set subjectValues = new HashSet();

                        subjectValues.add(groupDN);

                        subject.setValues(subjectValues);

                        p.addSubject("ldapgroups", subject);

                        pm.replacePolicy(p);
                    }
                }
            }
            if (userList != null && !userList.isEmpty()) {
                role.addUsers(userList);
            }
        } catch (Exception e) {
            Log.out.error("(MigrateAcl) migrateAdmin exception: "
                    + e.toString());
        }
    }

    /**
     * -c takes the next argument as the config path and also hands it to NMS; a trailing -c with
     * no value is ignored. Options are handled before settings are loaded and before init runs.
     */
    public static void main(String[] args) {

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-c") && i + 1 < args.length) {

                _configFile = args[++i];
                NMS.configFile = _configFile;

                Log.out.debug("(MigrateAcl) config file: " + _configFile);
            }
        }

        Settings.getSettings();

        // init must succeed before any migration because it sets the token, policy manager and
        // LDAP connection they use; failure exits with status 1.
        if (!init()) {
            Log.out.error("(MigrateAcl) init fails");
            System.exit(1);
        }

        // If the store is already identity, the tool reports this and exits with status 0 without
        // changing anything.
        if (_migrated) {
            System.out
                    .println("Access control files already migrated to Identity Server.  In order to re-migrate, change iim.policy.store "
                            + "to \"file\"");
            System.exit(0);
        }
        // Services are migrated in sequence, and an error in one file is logged without stopping
        // the rest.
        migrateTopicsAddDel();

        migrateSendAlerts();

        migrateRoomsAddDel();

        migrateSaveUserSettings();

        migrateWatch();

        migrateAdmin();

        // Runs after migrateAdmin, the last step that searches LDAP, so the connection closes only
        // when no lookups remain.
        done();

        System.exit(0);

    }
}
