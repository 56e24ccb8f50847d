/*
 * Loads the emoticon definitions once, when the class initializes, and answers lookups from static
 * maps: shortcut text to emoticon name, name to image URL, and a name-to-Icon cache built on
 * demand. load reads the properties in two passes, first collecting images and then binding
 * shortcuts to names that have an image. It then drops images left without a shortcut and sorts
 * every shortcut. replaceEmoticons walks that sorted array. reload empties the maps through clear
 * and runs load again, and the lookup methods rely on load having succeeded.
 */
package unnamed;

import com.meltatra.im.util.HtmlUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The emoticons: each one's image and text shortcuts, read from
 * /com/sun/im/desktop/emoticons/emoticons.properties, and the shortcuts in chat HTML
 * replaced by their images.
 */
public class EmoticonsManager extends AppConfig {

    private static final String SHORTCUT_SUFFIX = ".shortcut";
    private static final String IMAGE_SUFFIX = ".image";

    private static Properties properties = null;
    private static HashMap shortcutToName = null;
    private static HashMap nameToImageUrl = null;
    private static HashMap nameToIcon = null;
    private static String[] shortcuts = null;
    /**
     * Built on the first getUniqueShortcuts call and reused after that.
     */
    private static String[] uniqueShortcuts = null;

    static {
        // A failure here is only printed, so the class still initializes, with the maps holding
        // whatever load filled before the error.
        try {
            load();
        } catch (Exception e) {
            System.out.println ("EmoticonsManager.<init>: Exception thrown while initializing emoticons: " + e);
        }
    }


    /**
     *  load all emoticon-related properties
     */

    public final static void load () throws IOException {
        InputStream in;
        Object value = null;
        String key;
        String name;
        int suffixIndex;
        properties = new Properties();
        // The Properties object is always new, but each map is created only while null; clear
        // nulls them, so a reload starts from fresh maps.
        if (shortcutToName == null) shortcutToName = new HashMap();
        if (nameToImageUrl == null) nameToImageUrl = new HashMap();
        in = EmoticonsManager.class
        .getResourceAsStream("/com/sun/im/desktop/emoticons/emoticons.properties");
        properties.load(in);
        in.close();
        in = null;
        name = null;
        key = null;
        suffixIndex = -1;
        // load all names/images
        for (Enumeration e = properties.propertyNames(); e.hasMoreElements()
        ;
        ) {
            key = (String) e.nextElement();
            // A key counts as an image entry if it contains .image anywhere. The name is the key
            // minus its last six characters, so smile.image gives smile.
            suffixIndex = key.indexOf(IMAGE_SUFFIX);
            if (suffixIndex == -1) continue;
            name = key.substring(0, key.length() - IMAGE_SUFFIX.length());
            if (nameToImageUrl.containsKey(name)) {
                System.err.println ("EmoticonsManager.init(): Emoticon: "
                + name + " is defined more than once, ignoring this instance.");
                continue;
            }

            value = properties.get(key);
            if (value != null && ((String) value).length() > 0) {
                // The property value is a file name resolved inside the emoticons resource folder.
                // An entry whose file can't be found gets a null URL and is dropped without a
                // message.
                URL url = EmoticonsManager.class
                .getResource("/com/sun/im/desktop/emoticons/" + value);
                if (url != null) {
                    nameToImageUrl.put(key.substring(0, key.length() - IMAGE_SUFFIX.length()),
                    url);
                }
            }

        }

        key = null;
        value = null;
        suffixIndex = -1;
        // try and match a shortcut to an emoticon; ignore invalid entries
        for (Enumeration e = properties.propertyNames(); e.hasMoreElements()
        ;
        ) {
            key = (String) e.nextElement();
            // Accepts a key that ends in .shortcut or continues with a dot after it, so one
            // emoticon can have several shortcuts. smile.shortcut and smile.shortcut.2 both bind
            // to smile, while smile.shortcutX is rejected.
            suffixIndex = key.indexOf(SHORTCUT_SUFFIX);
            if (suffixIndex == -1) continue;
            name = key.substring(0, suffixIndex);
            if (!key.endsWith(SHORTCUT_SUFFIX) && !key.substring(suffixIndex + SHORTCUT_SUFFIX.length()
            ).startsWith(".")
            ) {
                System.err.println ("EmoticonsManager.init(): Key: " + key
                + " is illegal: unrecognized suffix: " + key.substring(suffixIndex + 1) + ", ignoring..."
                );
                continue;
            } else {
                // A shortcut whose name has no loaded image is skipped without a message. A
                // shortcut text that is already bound keeps its first name, and which one comes
                // first depends on the Properties enumeration order.
                if (nameToImageUrl.containsKey(name)) {
                    value = properties.get(key);
                    if (value != null && ((String) value).length() > 0) {
                        if (shortcutToName.containsKey((String) value)) {
                            System.err.println ("EmoticonsManager.init(): Shortcut: "
                            + value + " is defined more than once, ignoring this instance."
                            );
                            continue;
                        } else {
                            shortcutToName.put((String) value, name);
                        }
                    }
                }
            }
        }

        // clean up sets
        for (Iterator it = nameToImageUrl.keySet().iterator(); it.hasNext()
        ;
        ) {
            // Removing through the iterator keeps the key-set walk valid. Afterwards every image
            // name has at least one shortcut, and every shortcut points to a name with an image.
            key = (String) it.next();
            if (!shortcutToName.containsValue(key)) {
                System.err.println ("EmoticonsManager.init(): Emoticon: "
                + key + " has no shortcut associated: removing");
                it.remove();
            }
        }

//		 generate ordered array of tokens
        int idx = 0;
        shortcuts = new String[shortcutToName.size()];
        for (Iterator it = shortcutToName.keySet().iterator(); it.hasNext()
        ;
        ) {
            shortcuts[idx++] = (String) it.next();
        }
        // ShortcutComparator sets the order, which is also the order in which replaceEmoticons
        // tries the shortcuts.
        Arrays.sort(shortcuts, new ShortcutComparator());

        if (debug)
            for (int i = 0; i < shortcuts.length; i++)
                log("EmoticonsManager.init(): loaded: " + shortcuts[i]);

        log("EmoticonsManager.init(): Initialization terminated, "
        + nameToImageUrl.size() + " emoticon(s) loaded.");

    }


    /**
     *  get no of emoticons
     */

    public final static int getEmoticonCount () {
        // Counts only emoticons that have both an image and at least one shortcut.
        return nameToImageUrl.size();
    }

    /**
     *  get shortcuts
     */

    public final static String[] getShortcuts () {
        return shortcuts;
    }


    /**
     *  get shortcuts with unique image
     */

    public final static String[] getUniqueShortcuts () {
        // Keeps, for each emoticon name, only the first of its shortcuts in sorted order. If :)
        // and :-) both map to smile, only whichever sorts first survives.
        if (uniqueShortcuts == null) {
            ArrayList tmpShortcuts = new ArrayList();
            ArrayList tmpNames = new ArrayList();
            Object match = null;
            int idx = 0;
            for (int i = 0; i < shortcuts.length; i++)
                tmpShortcuts.add(shortcuts[i]);
            for (Iterator it = nameToImageUrl.keySet().iterator(); it.hasNext()
            ;
            ) {
                tmpNames.add((String) it.next());
            }

            // clean up sets
            for (int i = 0; i < tmpShortcuts.size(); i++) {
                // tmpNames starts with every name. The first shortcut seen for a name removes that
                // name, so later shortcuts for it find no match and are dropped. The i-- keeps the
                // index on the element that slides into the removed slot.
                match = shortcutToName.get((String) tmpShortcuts.get(i));
                if (tmpNames.indexOf(match) > -1)
                    tmpNames.remove(match);
                else {
                    tmpShortcuts.remove(i--);
                }
            }

//		 generate ordered array of tokens
            match = null;
            idx = 0;
            uniqueShortcuts = new String[tmpShortcuts.size()];
            for (int i = 0; i < tmpShortcuts.size(); i++) {
                uniqueShortcuts[i] = (String) tmpShortcuts.get(i);
                log("EmoticonsManager.getUniqueShortcuts(): keeping shortcut: "
                + uniqueShortcuts[i]);
            }
            tmpShortcuts = null;
            tmpNames = null;
        }
        return uniqueShortcuts;

    }


    /**
     *  get image
     */

    public final static URL getImageUrl (String shortcut
    ) {
        // Returns null for a null, empty or unknown shortcut.
        if (shortcut != null && shortcut.length() > 0
        && shortcutToName.containsKey(shortcut)
        ) {
            String name = (String) shortcutToName.get(shortcut);
            return (URL) nameToImageUrl.get(name);
        }
        return null;
    }


    /**
     *  get icon
     */

    public final static Icon getIcon (String shortcut
    ) {
        if (shortcut != null && shortcut.length() > 0
        && shortcutToName.containsKey(shortcut)
        ) {
            // The first successful lookup fills the cache for every emoticon, using the name as
            // each icon's description. clear discards the cache.
            if (nameToIcon == null) {
                nameToIcon = new HashMap(nameToImageUrl.size());
                for (Iterator it = nameToImageUrl.keySet().iterator(); it
                .hasNext(); ) {
                    String name = (String) it.next();
                    nameToIcon.put(name, new ImageIcon((URL) nameToImageUrl.get(name),
                    name));
                }
            }
            String name = (String) shortcutToName.get(shortcut);
            return (Icon) nameToIcon.get(name);

        }
        return null;
    }


    /**
     *  Returns a reference to the given HTML string with emoticon tokens replaced by their corresponding image link.
     */

    public final static String replaceEmoticons (String html
    ) {
        // Shortcuts are matched in their HTML-escaped form, as they appear in the markup. They are
        // replaced one after another in sorted order, so an earlier replacement changes the text
        // the later shortcuts search. Each image tag also gets the emoticon name.
        for (int k = 0; k < shortcuts.length; k++) {
            if (html.indexOf(HtmlUtility.escape(shortcuts[k])) > -1)
                html = HtmlUtility.substitute(html, HtmlUtility.escape(shortcuts[k]),
                HtmlUtility.createImageTag(getImageUrl(shortcuts[k])
                .toString(), (String) shortcutToName.get(shortcuts[k])));
        }
        return html;
    }

    /**
     *  reload emoticons
     */


    public final static void reload () {
        // clear nulls all three maps, so load rebuilds them from scratch. A failed load is only
        // printed.
        clear();

        try {
            load();
        } catch (Exception e) {
            System.out.println ("EmoticonsManager.reload(): Exception thrown while initializing emoticons: " + e);
        }
    }


    /**
     *  deallocate emoticons
     */

    public final static void clear () {
        if (shortcutToName != null)
            shortcutToName.clear();
        if (nameToImageUrl != null)
            nameToImageUrl.clear();
        if (nameToIcon != null)
            nameToIcon.clear();
        // With the maps nulled after clearing, load allocates new maps and getIcon rebuilds its
        // cache on next use.
        shortcutToName = null;
        nameToImageUrl = null;
        nameToIcon = null;

    }

}
