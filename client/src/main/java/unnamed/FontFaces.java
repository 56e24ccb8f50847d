package unnamed;

import java.awt.Color;

/**
 * The text colours the user can choose, as ColorIcons in one order: squares for the settings
 * (colorIcons, the same array as colors and colorItems) and "T" icons for the compose toolbar
 * (icons). Black, the colour of a new user, comes first.
 */
public final class FontFaces {

    private static final Color[] palette = {
        Color.black, new Color(0x808080), new Color(0xc0c0c0), Color.white,
        new Color(0x800000), Color.red, new Color(0x800080), Color.magenta,
        new Color(0x008000), Color.green, new Color(0x808000), Color.yellow,
        new Color(0x000080), Color.blue, new Color(0x008080), Color.cyan
    };

    /**
     * Must stay below palette, because static initializers run in textual order and createIcons
     * reads palette.
     */
    public static final Object[] colorIcons = createIcons(16, ColorIcon.STYLE_SQUARE);
    /**
     * colors and colorItems are the same array as colorIcons, so changing an element changes all
     * three.
     */
    public static final Object[] colors = colorIcons;
    public static final Object[] colorItems = colorIcons;
    public static final Object[] icons = createIcons(12, ColorIcon.STYLE_TEXT);

    /** The index of the icon of that colour; -1 when it is not offered. */
    public static int indexOf(Object[] items, Color color) {
        for (int i = 0; i < items.length; i++)
            if (items[i].equals(color))
                return i;
        return -1;
    }

    private static Object[] createIcons(int size, int style) {
        // One icon per palette entry, in palette order, so an index means the same colour in every
        // array: 16 in all.
        Object[] items = new Object[palette.length];
        for (int i = 0; i < palette.length; i++)
            items[i] = new ColorIcon(palette[i], size, style);
        return items;
    }
}
