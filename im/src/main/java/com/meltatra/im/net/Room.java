package com.meltatra.im.net;

/**
 * A representation of a Room
 */
public class Room extends Destination {
    /**
     * Fixed so that serialized forms stay compatible.
     */
    static final long serialVersionUID = 488778519674410194L;
    private Room _associatedConference = null;
    
    public Room(String name, String location) {
        super(name, location);
    }
    
    
    /** Creates a new instance of Room */
    public Room(String address) {
        super(address);
    }

    /** Creates a new instance of Room */
    public Room(String name, String location, Room associatedConference) {
        super(name, location);
        _associatedConference = associatedConference;
    }

    
    /**
     * Prefixed with "room-" so that it cannot clash with a topic of the same name and location.
     */
    public String getUID() {
        return "room-" + _name + "@" + _location;
    }
    
    /**
     * Returns null unless the three-argument constructor set it.
     */
    public Room getAssociatedConference() {
        return _associatedConference;
    }
}
