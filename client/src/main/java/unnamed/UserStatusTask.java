/*
 * Holds a user and a status until run, which passes both unchanged to
 * PresenceUpdater.updateStatus.
 */
package unnamed;

import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMUser;

class UserStatusTask implements Runnable {
    private iIMUser user;
    private UserStatus status;

    public UserStatusTask(iIMUser user, UserStatus status) {
        this.user = user;
        this.status = status;
    }

    public final void run() {
        PresenceUpdater.updateStatus(user, status);
    }
}
