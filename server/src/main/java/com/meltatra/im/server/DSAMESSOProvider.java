/*
 * Validates an SSO token offered at login and checks that the directory user behind it has the
 * same local id as the requested user; it then fills the caller's attribute map, either through
 * the identity realm's policy loader or straight from the user's directory attributes. On success
 * the token is stored in two tables, one keyed by fully qualified user id and one by token id. The
 * object also registers itself as the token's listener, so ssoTokenChanged can drop both entries.
 * refresh finds only tokens that verify stored, because it looks them up by the fully qualified
 * id.
 */
package com.meltatra.im.server;

import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.im.util.StringUtility;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenEvent;
import com.meltatra.sso.SSOTokenID;
import com.meltatra.sso.SSOTokenListener;
import com.meltatra.sso.SSOTokenManager;
import com.sun.im.provider.SSOProvider;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class DSAMESSOProvider implements SSOProvider,SSOTokenListener {

	
	/**
	 * Maps fully qualified user id to SSOToken; token2uid is the inverse, keyed by the token id's
	 * string form, so the listener can find the user from an event.
	 */
	Hashtable uid2token = new Hashtable();
        Hashtable token2uid = new Hashtable();
	Realm realm = null;
	boolean usePolicy = false;

 	public DSAMESSOProvider() {
	  realm = NMS.getRealm();
	  // The realm is read once here, so whether attributes go through the policy loader is fixed
	  // for this object's lifetime.
	  if ( realm instanceof IdentityRealm)
		usePolicy = true;
	}

	public boolean verify(String uid,String token, Map attributes, Set attributeNames) {
Log.out.info("Authenticating using Identity Server SSO");
		String userId = "";
		try {

			//create the SSOTokenManager and SSOToken object
			SSOTokenManager manager = SSOTokenManager.getInstance();
			SSOToken ssoToken = manager.createSSOToken(token);
      			SSOTokenID ssoTokenId = ssoToken.getTokenID();

			// The listener is added only for a valid token; an invalid one returns false before
			// any table entry is written.
			if (manager.isValidToken(ssoToken)) {
				ssoToken.addSSOTokenListener(this);
			} else {
				Log.out.info("[IS-SSO] SSO Validation failed");
				return false;
			}

			// fully qualify the user id with this server's domain
			String fquid = StringUtility.appendDomainToAddress(uid, NMS.getName());
			// The local part of the requested uid is what must match the directory's uid value
			// below.
			String localname = StringUtility.getLocalPartFromAddress(uid);

			AMStoreConnection connection = new AMStoreConnection(ssoToken);
			// get principal name 
			userId = ssoToken.getPrincipal().getName();
			AMUser user = connection.getUser(userId);

			// check user id 
                        Set uidValues = user.getAttribute("uid");
			// Falls back to the principal name when the uid attribute is absent or empty; for a
			// multi-valued uid only the first value the iterator yields is compared.
			String _uid = userId; // default. but try to use id.
			if (uidValues != null && !uidValues.isEmpty()) {
			    _uid = (String)uidValues.iterator().next();
			}
			if (!_uid.equals(localname)) {
			    Log.out.info("[IS-SSO] uid mismatch: ");
			    return false;
			}
       			// Written only after the uid check passes. A later verify for the same user
       			// replaces the uid2token entry but leaves the older token id in token2uid.
       			token2uid.put(ssoTokenId.toString(),fquid);
        		uid2token.put(fquid,ssoToken);
			Log.out.debug("[IS-SSO] Session Created: "+uid);


			// Both branches fill the same caller-supplied map; only the non-policy branch adds the
			// "dn" key.
			if (usePolicy) {
				((IdentityRealm)realm).loadUserAttributes(ssoToken, user, attributes, attributeNames);
			} else {

				 // get the requested attributes
			      	attributes.putAll(user.getAttributes(attributeNames)); 

				// put the user DN.
				attributes.put("dn",user.getDN());
			}

			return true;
		  
    		} catch (Exception e) {
			// Any failure, such as a malformed token string or a directory error, is logged and
			// ends in the false return below.
			Log.out.printStackTrace(e);
		}
		
	    	return false;	
	}


    	// Event listener
    	public void ssoTokenChanged(SSOTokenEvent event) {
	      try {
        	SSOToken token = event.getToken();
        	SSOTokenID tokenId = token.getTokenID();
        	// A token id that verify never stored yields null, and the expiry is still logged with
        	// that null.
        	String uid = (String)token2uid.get(tokenId.toString());
        	if (uid != null) {
          	  uid2token.remove(uid);
        	  token2uid.remove(tokenId.toString());
        	}
        	Log.out.info("[IS-SSO] Session Expired: "+uid+" reason="+event.getType());
	      } catch (Exception e) {
        	Log.out.printStackTrace(e);
	      }
    	}


	public boolean refresh(String uid) {
		SSOToken token = (SSOToken)uid2token.get(uid);
		if (token != null) {

			try {
        		SSOTokenManager manager = SSOTokenManager.getInstance();
        		if (manager.isValidToken(token)) {
          			// check if we are close to expiring
	  			long idleTime = token.getIdleTime();
	  			long maxIdleTime = token.getMaxIdleTime();
	  			// Refreshes once idle time passes half the limit after the minutes-to-seconds
	  			// scaling; with maxIdleTime 30 the threshold is 1800, so idleTime 901 refreshes
	  			// and 900 does not. True is returned for any valid token either way.
	  			if ((idleTime*2) > maxIdleTime*60) {
            				manager.refreshSession(token);
            				Log.out.debug("[IS-SSO] Session Refreshed: "+uid);
          			}
          			return true;
        		}
        		Log.out.debug("[IS-SSO] Token Invalid: "+uid);
			} catch (Exception e) {
			 	Log.out.printStackTrace(e);
			}

        	// An invalid token or an exception gives false but leaves the token in both tables;
        	// only the listener removes entries.
        	return false;
        }

	Log.out.debug("[IS-SSO] Session token not found: "+ uid);

	return false;
    }


	// noop
	public void open() throws Exception {}

    	public void close() {}


}
