/*
 * Chooses and holds the single-sign-on provider and routes token checks and refreshes to it. init
 * reads the mode and update flag from the server configuration. It then loads a provider class
 * named in the configuration or, when none is named, tries the built-in one, and opens it; any
 * failure leaves no provider. verify, refresh and isEnabled all depend on that provider, so init
 * must run first for them to act.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.StringUtility;
import com.sun.im.provider.SSOProvider;

import java.util.Map;
import java.util.Set;

public class SSO {
  private static final String SSOTOKEN_ATTR = "ssotoken";
  private static final String SSOProviderName = "iim_server.ssoprovider";
  private static final String usessoName = "iim_server.usesso";
  private static final String ssoUpdateName = "iim_server.sso.update";
  private static boolean _update=false;

  /**
   * Mode values from the usesso setting; init looks for a provider for any value other than
   * NO_SSO.
   */
  protected static final int NO_SSO = 0;
  protected static final int USE_SSO = 1;
  protected static final int SSO_ONLY = -1;
  private static SSOProvider _provider = null;

  private static int mode = NO_SSO;

  // read by init, so a server started again in this process follows its configuration
  private static void configure() {
    ServerConfig sc = ServerConfig.getServerConfig();

    String t = sc.getSetting(usessoName, "0");
    if (t != null) {
        // A non-numeric setting throws NumberFormatException out of configure and init.
        mode = Integer.parseInt(t);
    }
    t = sc.getSetting(ssoUpdateName,"true");
    try {
      // An unparseable update flag leaves the previous value in place.
      _update = StringUtility.getBoolean(t);
    } catch (Exception e) { // ignore
    }
  }

  public static int getMode() {
      return mode;
  }
  /*
   * initialize the sso provider
   */
  public static void init() {
    configure();
    // Cleared first so that a provider from an earlier init does not survive a NO_SSO mode or a
    // failed load.
    _provider = null;
    ServerConfig sc = ServerConfig.getServerConfig();
    if(getMode() == NO_SSO) {
        // not using SSO
        return;
    }
    String providerClassName = sc.getSetting(SSOProviderName);
    if (providerClassName != null) {
        try {
            _provider = (SSOProvider)Class.forName(providerClassName).newInstance();
        } catch (Exception e) {
            Log.out.error("Failed to load SSO provider "+providerClassName+" : "+e.toString());
            Log.out.printStackTrace(e);
            _provider = null;
        }
    } else {
        try {
            // The built-in provider is used only if this class can be loaded and NMS.getRealm
            // returns without throwing.
            Class.forName("com.meltatra.am.sdk.AMException");
            NMS.getRealm();
            _provider = new DSAMESSOProvider();
        } catch (Exception e) {
            e.printStackTrace();
            Log.out.printStackTrace(e);
            Log.out.info("Not using Single-Sign-On");
            _provider = null;
         }
    }
    try {
        if(_provider != null)
            _provider.open();
    } catch (Exception e) {
        Log.out.printStackTrace(e);
         _provider = null;
    }
  }
  protected static boolean usingIdentity() {
      return _provider instanceof DSAMESSOProvider;
  }
  protected static boolean refresh(iIMUser u) {
    // Refreshes only when a provider exists, updates are enabled and the user carries a token
    // attribute; otherwise reports success.
    if (_provider != null && _update && (((iIMPrincipal)u).getAttribute(SSOTOKEN_ATTR)!=null)) {
        return _provider.refresh(((iIMPrincipal)u).getUID());
    }
    return true;
  }

  public static boolean isEnabled() {
      return _provider != null;
  }

  /**
   * The uid is unquoted before verification. On success the token is put into attrs under the same
   * attribute name that refresh checks on the user.
   */
  public static boolean verify(String uid, String token, Map attrs, Set attributeNames) {
    boolean res = false;
    if ( _provider != null ) {
        String UID = StringUtility.unquoteSpecialCharacters(uid);
        res = _provider.verify(UID,token,attrs,attributeNames);
        if (res) {
          attrs.put(SSOTOKEN_ATTR, token);
        }
     }
     return res;
  }

}
