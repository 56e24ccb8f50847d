package com.sun.im.provider;

/**
 * One entry of an AccessControlList: a subject and its access level
 * (1 none, 2 read, 6 write, 14 manage). Two items are equal when their
 * subject UIDs are equal.
 */
public class AccessControlItem {

    public String subjectUID;

    public String subjectDistinguishedName;

    public int access;

    public AccessControlItem() {
    }

    /**
     * Only subjectUID counts; access and DN are ignored, so a set of items holds one entry per
     * subject.
     */
    public boolean equals(Object o) {
        if (!(o instanceof AccessControlItem)) {
            return false;
        }
        String other = ((AccessControlItem) o).subjectUID;
        return subjectUID == null ? other == null : subjectUID.equals(other);
    }

    public int hashCode() {
        // Hashes the UID alone to agree with equals; a null UID hashes to 0.
        return subjectUID == null ? 0 : subjectUID.hashCode();
    }
}
