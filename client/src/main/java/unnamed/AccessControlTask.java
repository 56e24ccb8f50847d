/*
 * Defers an access-control update: the constructor captures a name, a user and a list, and run
 * later passes all three unchanged to AccessControl.updateAccess.
 */
package unnamed;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.iIMUser;

class AccessControlTask  implements Runnable {
    String name;
    iIMUser user;
    BooleanAccessControlList accessControl;

    public AccessControlTask(String name, iIMUser user, BooleanAccessControlList accessControl) {
        this.name = name;
        this.accessControl = accessControl;
        this.user = user;
    }

    public final void run() {
        AccessControl.updateAccess(name, user, accessControl);
    }
}
