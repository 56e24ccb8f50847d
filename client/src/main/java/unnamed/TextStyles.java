package unnamed;

import javax.swing.text.Style;
import javax.swing.text.StyleContext;

/**
 * The text styles the windows share: the default style of Swing's default style context.
 */
public final class TextStyles {

    /**
     * The same Style object comes back on every call, so any change to it is seen by every other
     * caller of the default style context.
     */
    public static Style getDefaultStyle() {
        return StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
    }
}
