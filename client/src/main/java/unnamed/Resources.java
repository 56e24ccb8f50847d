package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

/**
 * The resource bundles the chat windows share: the chat bundle (also named bundle) and the
 * client's default bundle.
 */
public final class Resources {

    public static final SafeResourceBundle chatBundle =
        new SafeResourceBundle("com.meltatra.im.client.swing.chat.chat");
    /**
     * This is the same object as chatBundle, not a second load, so both names read the same keys.
     */
    public static final SafeResourceBundle bundle = chatBundle;
    public static final SafeResourceBundle defaultBundle =
        new SafeResourceBundle("com.meltatra.im.client.swing.swing");
}
