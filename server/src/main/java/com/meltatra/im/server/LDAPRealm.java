package com.meltatra.im.server;

import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.identity.util.Auth;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.LimitExceededException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPRealm
    extends Realm
{
    private static final String rootConfigName =
        "iim_ldap.searchbase";
    private static final String serverConfigName =
        "iim_ldap.host";
    private static final String groupSearchFilterName =
        "iim_ldap.groupbrowsefilter";
    private static final String userSearchFilterName =
        "iim_ldap.userbrowsefilter";
    private static final String searchByIDFilterName =
        "iim_ldap.usergroupbyidsearchfilter";

    private static final String searchByNameFilterName =
        "iim_ldap.usergroupbynamesearchfilter";
    private static final String allowWildCardInIdName =
        "iim_ldap.allowwildcardinuid";
    private static final String loginFilterName =
        "iim_ldap.loginfilter";

    private static final String userClassName =
        "iim_ldap.userclass";

    private static final String groupClassName =
        "iim_ldap.groupclass";

    private static final String ldapUserNameName =
        "iim_ldap.usergroupbinddn";
    private static final String ldapPasswordName =
        "iim_ldap.usergroupbindcred";
    private static final String useIdentityAdminName =
        "iim_ldap.useidentityadmin";

    private static final String groupDisplayAttrName =
        "iim_ldap.groupdisplay";

    private static final String userAttributesName =
        "iim_ldap.user.attributes";

    private static final String groupAttributesName =
        "iim_ldap.group.attributes";

    private static final String userDisplayAttrName =
        "iim_ldap.userdisplay";
    private static final String userUIDAttrName =
        "iim_ldap.useruidattr";

    private static final String groupMemberAttrName =
        "iim_ldap.groupmemberattr";
    private static final String userMailAttrName =
        "iim_ldap.usermailattr";
    private static final String groupMemberURLAttrName =
        "iim_ldap.groupmemberurlattr";
    private static final String roleFilterAttrName =
        "iim_ldap.rolefilterattr";
    private static final String roleDNAttrName =
        "iim_ldap.rolednattr";
    private static final String managedRoleObjectClassName =
        "iim_ldap.managedroleobjectclass";

    private static final String searchLimitName =
        "iim_ldap.searchlimit";

    private static final String maxContextsName =
        "iim_ldap.maxconns";

    private static final String groupSearchFilterDef =
        "(objectclass=groupofuniquenames)";

    private static final String userSearchFilterDef =
        "(objectclass=inetorgperson)";


    private static final String searchByIDFilterDef =
        "(|(&(objectclass=groupofuniquenames)(uid={0}))(&(objectclass=inetorgperson)(uid={0})))";

    private static final String searchByNameFilterDef =
        "(|(&(objectclass=groupofuniquenames)(cn={0}))(&(objectclass=inetorgperson)(cn={0})))";
    private static final String loginFilterDef =
        "(&(objectclass=inetorgperson)(uid={0}))";

    private static final String userClassDef =
        "inetOrgPerson";

    private static final String groupClassDef =
        "groupOfUniqueNames";

    private static final String orgDepthName =
         "iim_ldap.orgdepth";

    private static int _orgDepth = 0;

    private static final String groupDisplayAttrDef =
        "cn";

    private static final String userDisplayAttrDef =
        "cn";
    private static final String userUIDAttrDef =
        "uid";

    private static final String userMailAttrDef =
        "mail";

    private static final String groupMemberAttrDef =
        "uniquemember";
    private static final String groupMemberURLAttrDef =
        "memberurl";
    private static final String managedRoleObjectClassDef =
        "nsManagedRoleDefinition";
    private static final String roleFilterAttrDef =
        "nsRoleFilter";
    private static final String roleDNAttrDef =
        "nsRoleDN";

    private static final String userDomainAttrDef =
        "sunPreferredDomain";


    private String[] userAttributeArray       = null;

    private String[] groupAttributeArray      = null;

    private String[] userGroupAttributeArray  = null;

    String			root;

    private String	       	server;

    private int searchLimit;

    private String		groupSearchFilter;
    private String		userSearchFilter;
    private String		loginFilter;
    private String		searchByNameFilter;
    private String		searchByIDFilter;
    private ArrayList userClass;
    private ArrayList groupClass;
    String ldapUserName;
    String ldapPassword;

    private boolean allowWildCardInId;

    String	groupDisplayAttr;
    String	userDisplayAttr;
    String	userUIDAttr;
    String userMailAttr;
    String	groupMemberAttr;
    String	groupMemberURLAttr;
    String	roleFilterAttr;
    String	roleDNAttr;
    private String      managedRoleObjectClass;

    int authcount;
    private Vector	_contexts = new Vector();
    private int		_maxContexts = 10;

    SafeResourceBundle  res	  = new SafeResourceBundle("com.meltatra.im.server.NMSBundle");

    HashSet userAttributeSet = new HashSet(7);
    HashSet groupAttributeSet = new HashSet(7);



    private synchronized DirContext getContext() throws RealmException
    {
        DirContext dc;

        int size = _contexts.size();
        if (size > 0) {
	    Log.out.debug("[LDAP] At least one LDAP connection available");
            dc = (DirContext) _contexts.elementAt(size-1);
            _contexts.removeElementAt(size-1);
            return dc;
        }

        Log.out.debug("[LDAP] No LDAP connection available. Empty LDAP pool so create a new one");
        try {

            Log.out.debug("[LDAP] Connecting to LDAP server");
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL,"ldap://" + server);
            if (ldapUserName.length()>0) {
                Log.out.debug("[LDAP] ldap binding to "+ldapUserName);
                env.put(Context.SECURITY_PRINCIPAL,ldapUserName);
                env.put(Context.SECURITY_CREDENTIALS,ldapPassword);
            }

            dc = new InitialDirContext(env);

            Log.out.debug("[LDAP] Connected to LDAP server");
        } catch (Exception e) {
            String error = "[LDAP] Connection error "+e.toString();
            Log.out.error(error);
            throw new RealmException(error);
        }
        return dc;
    }


    private synchronized void recycleContext(DirContext dc)
    {
        if (dc == null)
            return;
        int size = _contexts.size();
        if (size < _maxContexts) {
            _contexts.addElement(dc);
        }
        else {
            Log.out.debug("[LDAP] Too many LDAP connections. So let the GC get it");
            try {
                dc.close();
            } catch (Exception e) {}
            dc = null;
        }
    }






    public LDAPRealm() throws RealmException, FileNotFoundException, IOException {

        ServerConfig sc = ServerConfig.getServerConfig();
	this.root = removeSpaces(sc.getSetting(rootConfigName, ""));

        this.server = sc.getSetting(serverConfigName, "");

        this.groupSearchFilter = sc.getSetting(groupSearchFilterName, groupSearchFilterDef);

        this.userSearchFilter = sc.getSetting(userSearchFilterName, userSearchFilterDef);

        this.loginFilter = sc.getSetting(loginFilterName, loginFilterDef);

	this.searchByIDFilter =	sc.getSetting(searchByIDFilterName, searchByIDFilterDef);

        this.searchByNameFilter =
            sc.getSetting(searchByNameFilterName, searchByNameFilterDef);


        String vals = sc.getSetting(userClassName, userClassDef);
        userClass = new ArrayList();
	StringTokenizer st = new StringTokenizer(vals, ",");
	while (st.hasMoreTokens()) {
	    userClass.add(st.nextToken().trim().toLowerCase());
	}

        vals = sc.getSetting(groupClassName,  groupClassDef);
	groupClass = new ArrayList();
	st = new StringTokenizer(vals, ",");
	while (st.hasMoreTokens()) {
	    groupClass.add(st.nextToken().trim().toLowerCase());
	}


        userDisplayAttr = sc.getSetting(userDisplayAttrName, userDisplayAttrDef);

	userAttributeSet.add(userDisplayAttr);

        userUIDAttr = sc.getSetting(userUIDAttrName, userUIDAttrDef);
        userAttributeSet.add(userUIDAttr);
        userMailAttr = sc.getSetting(userMailAttrName, userMailAttrDef);
        userAttributeSet.add(userMailAttr);

        vals = sc.getSetting(userAttributesName, "");
        st = new StringTokenizer(vals, ",");
        while (st.hasMoreTokens()) {
            userAttributeSet.add(st.nextToken().trim().toLowerCase());
        }

	userAttributeArray = new String[userAttributeSet.size()];
        int ix = 0;
        for (Iterator userAttrIterator = userAttributeSet.iterator(); userAttrIterator.hasNext();) {
            userAttributeArray[ix++] = (String) userAttrIterator.next();
        }

        groupMemberAttr = sc.getSetting(groupMemberAttrName, groupMemberAttrDef);

	groupAttributeSet.add(groupMemberAttr);


        groupDisplayAttr = sc.getSetting(groupDisplayAttrName, groupDisplayAttrDef);
	groupAttributeSet.add(groupDisplayAttr);

        groupMemberURLAttr = sc.getSetting(groupMemberURLAttrName, groupMemberURLAttrDef);
	groupAttributeSet.add(groupMemberURLAttr);


        roleFilterAttr = sc.getSetting(roleFilterAttrName, roleFilterAttrDef);
        roleDNAttr = sc.getSetting(roleDNAttrName, roleDNAttrDef);
        managedRoleObjectClass = sc.getSetting(managedRoleObjectClassName, managedRoleObjectClassDef);

        vals = sc.getSetting(groupAttributesName, "");
        st = new StringTokenizer(vals, ",");
        while (st.hasMoreTokens()) {
            groupAttributeSet.add(st.nextToken().trim().toLowerCase());
        }


	groupAttributeArray = new String[groupAttributeSet.size()];
        ix = 0;
        for (Iterator groupAttrIterator = groupAttributeSet.iterator(); groupAttrIterator.hasNext();) {
            groupAttributeArray[ix++] = (String) groupAttrIterator.next();
        }


	userAttributeSet.addAll(groupAttributeSet);
	userAttributeSet.add("objectclass");

	userGroupAttributeArray = new String[userAttributeSet.size()];
        ix = 0;
        for (Iterator userGroupAttrIterator = userAttributeSet.iterator(); userGroupAttrIterator.hasNext();) {
            userGroupAttributeArray[ix++] = (String) userGroupAttrIterator.next();
        }

	String tsearchLimit = sc.getSetting(searchLimitName);
	if ( (tsearchLimit != null) && (tsearchLimit.length() != 0)) {
	    this.searchLimit = Integer.parseInt(tsearchLimit);
	} else {
	    this.searchLimit = 40;
	}

	String tmaxContexts = sc.getSetting(maxContextsName);
	if ( (tmaxContexts != null) && (tmaxContexts.length() != 0)) {
	    this._maxContexts = Integer.parseInt(tmaxContexts);
	}


        this.allowWildCardInId = false;
	String allowWildCardSetting = sc.getSetting(allowWildCardInIdName, "false");
        if (allowWildCardSetting.equalsIgnoreCase("true")) {
            this.allowWildCardInId = true;
        }
        ldapUserName =  sc.getSetting(ldapUserNameName,"");
        ldapPassword =  sc.getSetting(ldapPasswordName,"");
        vals = sc.getSetting(orgDepthName);
        if (vals != null && vals.length() > 0) {
            _orgDepth = Integer.parseInt(vals);
        }

        boolean useIdentityAdminCreds = false;
        try {
            useIdentityAdminCreds = StringUtility.getBoolean(sc.getSetting(useIdentityAdminName));
        } catch (Exception e) {}

        if (useIdentityAdminCreds) {
            ldapUserName = Auth.getAdminDN();
            ldapPassword = Auth.getAdminPassword();
        }
    }

    public String getAdminDN() {
        return ldapUserName;
    }

    public String getAdminPassword() {
        return ldapPassword;
    }

    public void stop() {

        try {
            synchronized (_contexts) {
                for (int i = 0; i < _contexts.size(); i++) {
                    DirContext dc = (DirContext) _contexts.elementAt(i);
                    dc.close();
                }
                _contexts.removeAllElements();
            }
        } catch (Exception e) {
            Log.out.warning("[LDAP] exception closing all ldap contexts " +
                            e);
        }
    }


    public NMSGroup _getNMSGroup(iIMPrincipal sender, iIMGroup nlg) throws RealmException {
        int retry = 0;
        String uid = nlg.getName();

        uid = removeSpaces(uid);

        while (retry < 2) {

            DirContext dc = getContext();

            try {
                NMSGroup nmsg = new NMSGroup(nlg,this);

		Attributes attrs = dc.getAttributes(uid,groupAttributeArray);


		Vector memberIds = new Vector();

		if (attrs != null) {
		    Attribute attr = attrs.get(groupMemberAttr);

		    if (attr != null) {
                        NamingEnumeration valueEnum = attr.getAll();

                        while (valueEnum != null && valueEnum.hasMore()) {
                            Object member = valueEnum.next();
                            memberIds.add(removeSpaces(member.toString()));
                        }
                    }
		}
		for (int i = 0; i < memberIds.size(); ++i) {
		    String id = (String) memberIds.elementAt(i);

		    iIMUser nlu = _getiIMUser(sender,id);
		    if (nlu != null)
			nmsg.addMember(nlu);
		}

		return nmsg;
	    } catch (CommunicationException e) {
                String error = res.getString("Getting_group")+uid +" : "+ e;
                Log.out.error(error);
		try {
		    dc.close();
		} catch (Exception ce) {}
		dc = null;
		retry++;
                try {
                    Thread.sleep(500);
                } catch (Exception se) {}

            } catch (Exception ne) {
		Log.out.printStackTrace(ne);

                String error = res.getString("Getting_group")+uid +" : "+ ne;
                Log.out.error(error);
                throw new RealmException(error);
	    } finally {
                recycleContext(dc);
            }
        }

        String error = res.getString("Getting_group") + uid;
        Log.out.error(error);
        throw new RealmException(error);
    }

    public iIMGroup[] _getiIMGroups() throws RealmException
    {
        throw new RealmException("Cannot search all groups");
    }

    private iIMGroup createGroup(Attributes attrs, String name, String domain) throws NamingException, RealmException
    {

        String displayname = name;
        Attribute	attr = attrs.get(groupDisplayAttr);
        iIMGroup g = null;

        if (attr != null) {
            displayname = attr.get().toString();
        }
        else {
            Log.out.info("[LDAP] "+name+" has no value for "+groupDisplayAttr);
        }

        String	filter = null;

	String scope = getSearchBase(domain);


        attr = attrs.get(groupMemberURLAttr);
        if (attr != null) {
            filter = attr.get().toString();

            if (filter.startsWith("ldap:")) {
                try {
                    String[] s = parseLDAPURL(filter,root);
                    scope = s[0];
                    filter = s[1];
                } catch (Exception e) {
                    Log.out.printStackTrace(e);
                    filter = null;
                }
            }
        }

        if (filter == null) {
            attr = attrs.get(roleFilterAttr);
            if (attr != null){

                filter = "(" + attr.get().toString() +")";
            }
        }

        if (filter == null) {
            attr = attrs.get("objectclass");

            if (attr != null && attr.contains(managedRoleObjectClass)) {
                filter = "(" + roleDNAttr + "=" + name + ")";
            }
        }

        if (filter != null) {
            // dynamic group: its filter is combined with the user search filter
            if ((filter.length() > 0) && !filter.startsWith("("))
                filter = "(" + filter  + ")";

            filter = "(&" + filter + userSearchFilter + ")";
            Log.out.debug("[LDAP] Found dynamic group: "+ displayname + " <" + name +"> "+ filter);
            g = new iIMGroup(name, domain, displayname, filter, scope);
        }
        else {
            Log.out.debug("[LDAP] Found static group: "+ displayname + " <" + name +">");
            g = new iIMGroup(name, domain, displayname);
        }
        setAttributes(g,attrs);
        return g;
    }

    private iIMUser createUser(Attributes attrs, String defaultUid, String domain) throws NamingException {
        String uid = defaultUid;
        Attribute attr = attrs.get(userUIDAttr);
        if (attr != null) {
            uid = attr.get().toString();
        }

        if (uid == null) {
            Log.out.error("[LDAP] Cannot find a UID attribute for user "+uid);
            return null;
        }

        String	displayName;
        attr = attrs.get(userDisplayAttr);
        if (attr != null) {
            displayName = attr.get().toString().trim();
        } else {
            displayName = uid;
        }

	String	mailaddr = null;
	attr = attrs.get(userMailAttr);
	if (attr != null) {
	    mailaddr = attr.get().toString();
	} else {
	    Log.out.info("[LDAP] Cannot find mail address for user "+uid);
	}

        iIMUser u = new iIMUser(StringUtility.quoteSpecialCharacters(uid), domain, displayName, mailaddr);

        u.setDistinguishedName(defaultUid);
        u.setAttribute("dn",defaultUid);

        setAttributes(u,attrs);
        return u;
    }


    public iIMGroup _getiIMGroup(iIMPrincipal sndr, String dn) throws RealmException {

	return _getiIMGroup(getSearchBase(sndr), dn);
    }

    iIMGroup _getiIMGroup(String searchBase, String dn) throws RealmException {

        int retry = 0;

        while (retry < 2) {
            DirContext dc = getContext();
	    Log.out.debug("[LDAP] searching group : " + dn);

            try {
                Attributes attrs = dc.getAttributes(dn,groupAttributeArray);
                if (attrs != null) {
                    return createGroup(attrs, dn, getDomainName(searchBase));
                }
                return null;

            } catch (CommunicationException e) {
                Log.out.error("[LDAP] group get attributes failed: " +dn +
                              " " + e);
                try {
                    dc.close();
                } catch (Exception ce) {}
                dc = null;
                retry++;
                try {
                    Thread.sleep(500);
                } catch (Exception e1){}

            } catch (Exception ne) {

                Log.out.error("[LDAP] group get attributes failed: " +dn +
                              " " + ne);
                Log.out.printStackTrace(ne);
                return null;
            } finally {
                recycleContext(dc);
            }
        }
        return null;
    }

    public iIMUser _getiIMUser(iIMPrincipal sender, String uid) throws RealmException {
        return _getiIMUser(getSearchBase(sender), uid);
    }

    public iIMUser _getiIMUser(String searchBase, String uid) throws RealmException {

	Attributes attrs;
        int i = uid.indexOf('=');
        if (i == -1) {
            //Not a DN: look the user up with the login filter.
            //strip domain
            uid = StringUtility.getLocalPartFromAddress(uid);

            String searchfor;
            searchfor = StringUtility.replaceString("{0}",escapeFilterValue(StringUtility.unquoteSpecialCharacters(uid), false),loginFilter);

            int retry = 0;
            while (retry < 2) {

                DirContext dc = getContext();

                SearchControls con = new SearchControls();
                con.setSearchScope(SearchControls.SUBTREE_SCOPE);

                con.setReturningAttributes(userAttributeArray);

                try {
                    Log.out.debug("[LDAP] Searching for user by uid: filter="+searchfor+" base="+root);
                    NamingEnumeration results =
                        dc.search(searchBase, searchfor, con);

                    if (results != null && results.hasMore()) {
                        SearchResult si = (SearchResult) results.next();
                        attrs = si. getAttributes();
                        if (attrs != null) {
                            Log.out.debug("[LDAP] User found: "+uid);
                            return createUser(attrs,getAbsoluteName(si), getDomainName(searchBase));
                        }
                    }
                    return null;
                } catch (CommunicationException e) {
                    Log.out.error("[LDAP] UID search failed: " +uid + " " + e);
                    try {
                        dc.close();
                    } catch (Exception ce) {}
                    dc = null;
                    retry++;
                    try {
                        Thread.sleep(500);
                    } catch (Exception e1) {}
                } catch (Exception ne) {
                    Log.out.error("UID search failed: " +uid + " "+ne);
                    Log.out.printStackTrace(ne);
                    return null;
                } finally {
                    recycleContext(dc);
                }
            }
            return null;
        } //end if (i == -1)
        else	{


	    int retry = 0;
	    while (retry < 2) {
                DirContext dc = getContext();
		Log.out.debug("[LDAP] Getting displayname for user : " + uid);

		try {
		    attrs = dc.getAttributes(uid, userAttributeArray);
		    if (attrs != null) {
			return createUser(attrs, uid,  getDomainName(searchBase));
		    }
		    return null;
		} catch (CommunicationException e) {
                    Log.out.error("[LDAP] UID get attributes failed: " +uid + " " + e);
		    try {
			dc.close();
		    } catch (Exception ce) {}
		    dc = null;
		    retry++;
		    try {
			Thread.sleep(500);
		    } catch (Exception se) {}

		} catch (Exception ne) {
                    Log.out.error("[LDAP] UID get attributes failed: " +uid + " " + ne);
		    Log.out.printStackTrace(ne);
		    return null;
		} finally {
		    recycleContext(dc);
		}
	    }
	    return null;
        }

    }


    public UserSearchReply _search(iIMPrincipal sender, String pattern, boolean byid, String filter) throws RealmException {

	String base = getSearchBase(sender);

	return _search(base, pattern, byid, filter);

    }

    public UserSearchReply _search(String base, String pattern, boolean byid, String filter) {

        if (searchLimit == -1) {
            return new UserSearchReply(UserSearchReply.SEARCH_DISABLED, null);
        }

        String searchfor = null;
        if (byid) {
            if (!allowWildCardInId) {
                pattern = StringUtility.replaceString("*","",pattern);
            }
            searchfor = StringUtility.replaceString("{0}",escapeFilterValue(pattern, true),searchByIDFilter);
        }
        else {
            searchfor = StringUtility.replaceString("{0}",escapeFilterValue(pattern, true),searchByNameFilter);
        }
        if (filter != null && filter.length() > 0) {
            searchfor = "(&" + filter + searchfor + ")";
        }

        return _search(searchfor, base);
    }

    public UserSearchReply _search(String searchFilter, String baseDN) {
	String base = baseDN;
	base = (base == null) ? root : base;
        int retry = 0;

	while (retry < 2) {
            DirContext dc = null;
            Vector matches = new Vector();
            try {
		dc = getContext();


                SearchControls con = new SearchControls();
                con.setSearchScope(SearchControls.SUBTREE_SCOPE);
                con.setReturningAttributes(userGroupAttributeArray);

                if (searchLimit > 0) {
                    con.setCountLimit(searchLimit);
                }
                Log.out.debug("[LDAP] Search: filter="+searchFilter+" base="+baseDN);

                NamingEnumeration results =
                    dc.search(base,searchFilter, con);
                while (results.hasMore()) {
                    Attributes	attrs;
                    boolean userentry = false;
		    boolean groupentry = false;
                    SearchResult si = (SearchResult)results.next();
                    attrs = si. getAttributes();

		    // classify the entry by its object classes
		    Attribute objectclass = attrs.get("objectclass");

		    NamingEnumeration values = objectclass.getAll();

		    while (values != null && values.hasMore()) {

			String attrvalue = values.next().toString().toLowerCase();

			if (userClass.contains(attrvalue)) {
			    // found a user
			    userentry = true;
			    break;
			}
			if (groupClass.contains(attrvalue)) {
			    // found a group
			    groupentry = true;
			    break;
			}
		    }

                    if (userentry) {
                        matches.add(createUser(attrs,getAbsoluteName(si), getDomainName(base)));
                    }
                    else if (groupentry) {
                        String uid = getAbsoluteName(si);
                        matches.add(createGroup(attrs, uid, getDomainName(base)));
                    }
                }

                iIMPrincipal[] princ = new iIMPrincipal[matches.size()];
                matches.copyInto(princ);
                return new UserSearchReply(UserSearchReply.OK, princ);
            }
            catch (InvalidSearchFilterException e) {
                return new UserSearchReply(UserSearchReply.BAD_SEARCHARGUMENT, null);
            }
            catch (LimitExceededException e) {
                iIMPrincipal[] princ = new iIMPrincipal[matches.size()];
                matches.copyInto(princ);
                return new UserSearchReply(UserSearchReply.LIMIT_EXCEEDED, princ);
            }
            catch (CommunicationException e) {
                Log.out.error("[LDAP] search failed: " + searchFilter + " " + e);
                try {
                    dc.close();
                } catch (Exception ce) {}
                dc = null;
                retry++;
            }
            catch (Exception ne) {
                Log.out.warning("[LDAP] search failed: "+searchFilter+" "+ne);
                return new UserSearchReply(UserSearchReply.ERROR, null);
            }
            finally {
                recycleContext(dc);
            }
        }
        return new UserSearchReply(UserSearchReply.ERROR, null);
    }


    private String getAbsoluteName(SearchResult si) {
        if (si.isRelative()) {
            String relativeName = removeSpaces(si.getName());
            if (relativeName.endsWith("\"")) {
                return relativeName.substring(0,relativeName.length()-1) + "," + root +"\"";
            }
            else {
                return relativeName + "," + root;
            }
        }
        return removeSpaces(si.getName());
    }



    private String getDN(String uid) throws RealmException {

        String searchfor;

        searchfor = StringUtility.replaceString("{0}",escapeFilterValue(StringUtility.unquoteSpecialCharacters(uid), false),loginFilter);

        int retry = 0;
        while (retry < 2) {

            DirContext dc = getContext();

            SearchControls con = new SearchControls();
            con.setSearchScope(SearchControls.SUBTREE_SCOPE);
            con.setReturningAttributes(null);

            try {
                Log.out.debug("[LDAP] getDN: filter="+searchfor+" base="+root);
                NamingEnumeration results =
                    dc.search(root, searchfor, con);

                if (results != null && results.hasMore()) {

                    SearchResult si = (SearchResult)results.next();
                    return getAbsoluteName(si);
                }
                return null;
            } catch (CommunicationException e) {
                Log.out.error("[LDAP] UID search failed: " +uid + " " + e);
                try {
                    dc.close();
                } catch (Exception ce) {}
                dc = null;
                retry++;
                try {
                    Thread.sleep(500);
                } catch (Exception e1) {}
            } catch (Exception ne) {
                Log.out.error("[LDAP] UID search failed: "+ uid + " "+ne);
                Log.out.printStackTrace(ne);
                return null;

            } finally {
                recycleContext(dc);
            }
        }
        return null;

    }

    // escapes LDAP filter special characters; '*' is left alone when wildcards are allowed
    private static String escapeFilterValue(String value, boolean keepWildcards) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\u0000':
                sb.append("\\00");
                break;
            case '*':
                sb.append(keepWildcards ? "*" : "\\2a");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private boolean LDAPSimpleBindAuth(String dn, String possiblePass) {
        Hashtable env = new Hashtable();
	DirContext ctx = null;
	boolean ret = false;

        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL,"ldap://" + server);
        env.put(Context.SECURITY_PRINCIPAL, dn);
        env.put(Context.SECURITY_CREDENTIALS, possiblePass);

        int retry = 0;
        while (retry < 2) {
            try {
                ctx = new InitialDirContext(env);

                Log.out.debug("[LDAP] Success Authenticating user " +dn);
		ret = true;
                break;
            }
            catch (CommunicationException ce) {
                Log.out.error("[LDAP] Error Authenticating "+dn+" - CommunicationException - "+ce.getMessage());
            }
            catch (Exception e) {
                Log.out.error("[LDAP] Error Authenticating "+dn+" - "+e.getMessage());
            }
            retry++;
            try {
                Thread.sleep(100);
            } catch (Exception e1) {}
        } // end while
	if (ctx != null) {
	    try {
		ctx.close();
	    } catch (Exception e) {}
	}
	return ret;
    }

    public iIMUser _auth(String uid, String possiblePass) throws RealmException {

        if (possiblePass == null || possiblePass.equals("")) {
            return null;
        }

        Log.out.debug("[LDAP] Authenticating user "+uid);

        authcount++;

        if (authcount % 1000 == 0) {
            System.gc();
            System.runFinalization();
        }

	iIMUser u = null;


        try {
            u = trySSO(uid, possiblePass);
	}
        catch (Exception e) {}


	//Try to bind, if SSO failed and the SSO mode is not SSO_ONLY
	if ((u == null) && (SSO.getMode() != SSO.SSO_ONLY)) {

	    u = _getiIMUser(root,uid);

	    if (u ==  null) {
                throw new RealmException("[LDAP] "+uid+" not found.");
            }
	    try {
		if (LDAPSimpleBindAuth(((iIMPrincipal) u).getDistinguishedName(),possiblePass)) {
		    return u;
		}
	    }
            catch (Exception e){}

	    return null;
        }

        return u;
    }


    public iIMUser trySSO(String uid, String pass) {

	iIMUser u = null;

        // SSO mode NO_SSO disables single sign-on
        if (SSO.getMode() == SSO.NO_SSO) {
            return null;
        }

	try {

            HashMap attributes = new HashMap();
	    boolean rc = SSO.verify(uid,pass,attributes,userAttributeSet);

	    if (rc) {

		String domain = null;
		String orgDN = null;

		if (this instanceof IdentityRealm) {
		    orgDN = Auth.getOrganizationDN(pass);

                    domain = getDomainName(orgDN);
		}
		else {
		    domain = NMS.getName();
		}

                Object uda = attributes.get(userDisplayAttr);
                String str_uda;
                if (uda instanceof java.util.Set) {
                    str_uda = StringUtility.getFirstAttr(uda);
                }
                else {
                    str_uda = (String) uda;
                }

                Object uma = attributes.get(userMailAttr);
                String str_uma;
                if (uma instanceof java.util.Set) {
                    str_uma = StringUtility.getFirstAttr(uma);
                }
                else {
                    str_uma = (String) uma;
                }
                u = new iIMUser(StringUtility.quoteSpecialCharacters(uid), domain    ,
                                str_uda,
                                str_uma);

		Object obj_dn = attributes.get("dn");
		String str_dn;
		if (obj_dn instanceof java.util.Set) {
		    str_dn = StringUtility.getFirstAttr(obj_dn);
		}
		else {
		    str_dn = (String) obj_dn;
		}
                u.setDistinguishedName(str_dn);

                u.setAllAttributes(attributes);

		return u;
	    }
        }
        catch (Exception e) {
            Log.out.printStackTrace(e);
        }
	return null;
    }

    public static final String removeSpaces(String in) {
	int start = 0;
	int foundAt = in.indexOf(", ", start);
	if (foundAt < 0)
	    return in;
	StringBuffer ret = new StringBuffer();
	do	{
	    ret.append(in.substring(start, foundAt));
	    ret.append(",");
	    start = foundAt+2;
	    foundAt = in.indexOf(", ", start);
	} while (foundAt >= 0);
	ret.append(in.substring(start));
	return ret.toString();
    }




    static void setAttributes(iIMPrincipal p, Attributes attrs) {
        Enumeration all = attrs.getAll();
        while (all.hasMoreElements()) {
            Attribute attr = (Attribute) all.nextElement();
            String name = attr.getID();

            try {
                if (attr.size() > 0) {
                    String value = attr.get().toString();
                    if (value != null) {
                        p.setAttribute(name,value);
                    }
                }
            } catch (NamingException ne){}

        }
    }
    static String[] parseLDAPURL(String url, String root) throws Exception{
        String[] result = new String[2];
        result[0] = root;
        result[1] = "";

        int index = url.indexOf('/', 7);
        if (index >= 0) {
            int end = url.indexOf('?', index+1);
            if (end >= 0) {
                result[0] = url.substring(index+1, end);
                index = url.indexOf('?',end+1);
                if (index >= 0) {
                    index = url.indexOf('?',index+1);
                    if (index >= 0) {
                        end = url.indexOf('?', index +1);
                        if (end >0) {
                            result[1] = url.substring(index+1, end);
                        } else {
                            result[1] = url.substring(index+1);
                        }
                    }

                }
            } else {
                result[0] = url.substring(index+1);
                if (result[0].length() < 3) {
                    // too short to be a base DN, so use root
                    result[0] = root;
                }

            }
        }
        return result;
    }

    public String getSearchBase(iIMPrincipal u) throws RealmException {
        if (_orgDepth == 0 || u == null)
            return root;

        DirContext dc = getContext();

        try {
            NameParser parser = dc.getNameParser(root);

            Name name  = parser.parse(u.getDistinguishedName());
            int nComponents = name.size();

            if (nComponents> _orgDepth) {
                for (int i = 1; i <= _orgDepth; i++) {
                    name.remove(nComponents - i);
                }
            }
            return name.toString();
        } catch (Exception e) {
            Log.out.printStackTrace(e);
            throw new RealmException(e.toString());

        } finally {
            recycleContext(dc);
        }
    }

    public String getSearchBase(String domainName) throws RealmException {
        Log.out.debug("LDAPRealm:getSearchBase(String): " + root);
        return root;
    }

    public String getDomainName(String searchBase) throws RealmException {
        Log.out.debug("LDAPRealm:getDomainName: " + NMS.getName());
        return NMS.getName();
    }
}
