package com.sun.im.desktop.util;

import java.util.Hashtable;

/**
 * The plug-in naming registry: the client binds objects (such as its application context
 * under "mbean.appcontext") by name, and beans look them up by that name.
 */
public class MNamingContext {

    /**
     * A Hashtable: calls are synchronized, and a null name in bind or lookup, or a null object,
     * throws NullPointerException.
     */
    private static Hashtable names = new Hashtable();

    /** Binds the object to the name, replacing what was bound to it before. */
    public static void bind(String name, Object object) {
        names.put(name, object);
    }

    /** The object bound to the name, or null when nothing is. */
    public static Object lookup(String name) {
        return names.get(name);
    }
}
