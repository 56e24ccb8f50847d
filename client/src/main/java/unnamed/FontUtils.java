package unnamed;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JButton;

public final class FontUtils {

  public final static void ignore(Component component) {

  }

  /**
   * Dialog buttons show their text in the plain (not bold) style of their font.
   */
  public final static void applyButtonFont(JButton button) {
    Font f = button.getFont();
    if (f != null) {
      button.setFont(f.deriveFont(Font.PLAIN));
    }
  }

  /**
   * Replaces the font with the same font at the given point size, and does nothing when the
   * component has no font.
   */
  public final static void deriveFontSize(
      Component component, float size) {
    Font f = component.getFont();
    if (f != null) {
      component.setFont(f.deriveFont(size));
    }
  }
}
