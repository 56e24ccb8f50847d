package unnamed;

import java.util.Comparator;

/**
 * Orders emoticon shortcuts longest first, so that a shortcut is replaced before any shorter
 * one it contains (">:-(" before ":-("); shortcuts of one length keep their text order.
 */
class ShortcutComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        String s1 = (String) o1;
        String s2 = (String) o2;
        if (s1.length() != s2.length())
            return s2.length() - s1.length();
        // Equal lengths fall back to text order, so two different shortcuts never compare as 0.
        return s1.compareTo(s2);
    }
}
