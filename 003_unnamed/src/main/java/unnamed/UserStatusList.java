package unnamed;

/**
 * The participants' activity: who is writing.
 */
interface UserStatusList {

    void setActive(String uid, boolean active);
}
