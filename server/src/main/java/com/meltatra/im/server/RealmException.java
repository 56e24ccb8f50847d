/*
 * Checked exception carrying a message for realm lookup and file-format errors.
 */
package com.meltatra.im.server;

public class RealmException extends Exception {
    public RealmException(String why) {
        super(why);
    }
    
}
