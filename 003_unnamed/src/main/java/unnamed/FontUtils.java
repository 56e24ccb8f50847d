package unnamed;

import java.awt.Component;
import java.awt.Font;

public final class FontUtils {

  public final static void ignore(Component component) {

  }

  /**
   * Replaces the font with the same font at the given point size, and does nothing when the
   * component has no font.
   */
  public final static void deriveFontSize(
      Component component, float nystr) {
    Font f = component.getFont();
    if (f != null) {
      component.setFont(f.deriveFont(nystr));
    }
  }
}
