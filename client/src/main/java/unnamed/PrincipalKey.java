/*
 * Looks the principal up by name through PrincipalUtil on each call.
 */
package unnamed;

import com.meltatra.im.net.iIMPrincipal;

class PrincipalKey extends NamedPrincipalKey {

  public PrincipalKey(String name) {
    super(name);
  }

  public final iIMPrincipal getPrincipal() {
    return PrincipalUtil.findPrincipal(name);
  }

}
