package com.meltatra.im.net;

/**
 * A user's personal queue. Its UID is plain name@location, the same as the user's UID.
 */
public class iIMQueue extends Destination {
    static final long serialVersionUID = 7461209385561920183L;

    public iIMQueue(iIMUser user) {
        // Passes the user's mail address from the package-private field; it is null when the user
        // was built without one.
        super(user.getName(), user.getServer(), user._mailaddr);
    }

    public iIMQueue(String address) {
        super(address);
    }

    public iIMQueue(String name, String location) {
        super(name, location);
    }

    public String getUID() {
        return _name + "@" + _location;
    }
}
