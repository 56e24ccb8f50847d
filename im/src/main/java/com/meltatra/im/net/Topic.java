package com.meltatra.im.net;

/**
 * A representation of a Topic
 */
public class Topic extends Destination {
    static final long serialVersionUID = 5179062016080775541L;
    
    public Topic(String name, String location) {
        super(name, location);
    }

    
    /** Creates a new instance of Topic */
    public Topic(String address) {
        super(address);
    }
    
    /**
     * Prefixed with "topic-" so that it cannot clash with a room of the same name and location.
     */
    public String getUID() {
        return "topic-" + _name + "@" + _location;
    }
}
