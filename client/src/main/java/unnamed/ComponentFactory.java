package unnamed;

import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 *  This class implements a series of utility methods to simplify the use of the GUI
 *  components.
 */
public class ComponentFactory {
    /**
     *  Creates and configures a JMenuItem from ResourceBundle.
     *
     */
    public static final JMenuItem createMenuItem(
        final ActionListener l, final SafeResourceBundle bundle, final String text_key, final String f_key, final String acc_key) {
      // Each key is looked up only when it is non-null; a null key leaves that part unset rather
      // than querying the bundle.
      String text = null;
      if(text_key != null) {
        text = bundle.getString(text_key);
      }
      String mnemonic = null;
      if(f_key != null) {
        mnemonic = bundle.getString(f_key);
      }
      String acc = null;
      if(acc_key != null) {
        acc = bundle.getString(acc_key);
      }
      return createMenuItemFromText(l, text, mnemonic, acc);
    }
    
    /**
     *  Creates and configures a JMenuItem from a given strings and ActionListener
     *  Generally used with Strings from localized ResourceBundles
     *
     * @param  l         ActionListener for this JMenuItem
     * @param  text      text for this JMenuItem
     * @param  mnemonic  possible mnemonic or null if undefined
     * @param  acc       possible accelerator (used with Ctrl) or null if undefined
     * @return A configured JMenuItem
     */
    public static final JMenuItem createMenuItemFromText(final ActionListener l, final String text, final String mnemonic, final String acc) {
        // A null text gives an item with no label; the listener, mnemonic and accelerator are each
        // optional and skipped when null.
        JMenuItem mi = new JMenuItem(text);
        if (l != null) {
            mi.addActionListener(l);
        }
        // Only the first character of the mnemonic string is used; an empty string sets no
        // mnemonic.
        if (mnemonic != null && mnemonic.length() > 0) {
            mi.setMnemonic(mnemonic.charAt(0));
        }
        // The accelerator is the first character with Ctrl, so "S" gives Ctrl+S; an empty string
        // sets no accelerator.
        if (acc != null && acc.length() > 0) {
            mi.setAccelerator(KeyStroke.getKeyStroke(acc.charAt(0), InputEvent.CTRL_MASK));
        }
        return mi;
    }
    
    /**
     *  Creates and configures a JRadioButtonMenuItem from a given ResourceBundle.
     *
     * @param  l       ActionListener for this JMenuItem
     * @param  bundle  ResourceBundle to find the menu item text
     * @param  text    String key to find the menu item text from the ResourceBundle
     * @param  fkey    String key to find the menu item mnemonic from the ResourceBundle
     * @param  group   possible ButtonGroup or null for none
     * @return A configured JRadioButtonMenuItem
     */
    public static final JRadioButtonMenuItem createRadioMenuItem(final ActionListener l, final SafeResourceBundle bundle, final String text, final String fkey, final ButtonGroup group) {
      String item_text = null;
      if( text != null ) {
                item_text = bundle.getString(text);
      }      
      JRadioButtonMenuItem mi = new JRadioButtonMenuItem(item_text);
      if (l != null) {
        mi.addActionListener(l);
      }
        // A null mnemonic key skips the bundle lookup entirely.
        final String mnemonic = (fkey != null) ? bundle.getString(fkey) : null;
        if ( mnemonic != null && mnemonic.length() > 0) {
            mi.setMnemonic(mnemonic.charAt(0));
        }
        // Adding to the group makes this item mutually exclusive with the other items in it.
        if (group != null) {
                group.add(mi);
        }
      return(mi);
    }

    /**
     *  Creates and configures a JCheckBoxMenuItem from a given ResourceBundle.
     *  Lends the usage of Strings from ResourceBundle
     *
     * @param  l         ActionListener for this JMenuItem
     * @param  bundle    ResourceBundle to find the menu item text
     * @param  text      String key to find the menu item text from the ResourceBundle
     * @param  fkey      String key to find the menu item mnemonic from the ResourceBundle
     * @param  acckey    String key to find the menu item accelerator (used with Ctrl) from the ResourceBundle
     * @return A configured JCheckBoxMenuItem
     */
  
    public static final JCheckBoxMenuItem createCheckBoxMenuItem(final ActionListener l, final SafeResourceBundle bundle, final String text, final String fkey, final String acckey) {
      // Unlike the other menu item factory, the listener is added unconditionally here, so callers
      // should pass a non-null listener.
      String item_text = null;
      if( text != null ) {
        item_text = bundle.getString(text);
      }
      JCheckBoxMenuItem mi = new JCheckBoxMenuItem(item_text);
      String mnemonic = null;
      if( fkey != null ) {
        mnemonic = bundle.getString(fkey);
      }
      String accelerator = null;
      if( acckey != null ) {
        accelerator = bundle.getString(acckey);
      }
      mi.addActionListener(l);
      if (mnemonic != null && mnemonic.length() > 0) {
          mi.setMnemonic(mnemonic.charAt(0));
      }
      if (accelerator != null && accelerator.length() > 0) {
        final char acc = accelerator.charAt(0);
        // As in createMenuItemFromText, the character is the key code pressed with Ctrl, so "S"
        // gives Ctrl+S.
        mi.setAccelerator(KeyStroke.getKeyStroke(acc,  InputEvent.CTRL_MASK));
      }
      return(mi);
    }

    /**
     * Creates and configures a JCheckBox from a given ResourceBundle.
     * Lends the usage of Strings from ResourceBundle
     *
     * @param  bundle    ResourceBundle to find the checkbox text
     * @param  action    String key to find the checkbox action command from the ResourceBundle
     * @param  text      String key to find the checkbox text from the ResourceBundle
     * @param  fkey      String key to find the checkbox mnemonic from the ResourceBundle
     * @param  tipkey    String key to find the checkbox tooltip from the ResourceBundle
     * @return A configured JCheckBox
     */
  
    public static final JCheckBox createCheckBox(final SafeResourceBundle bundle, final String action, final String text, final String fkey, final String tipkey) {
      // The action key, when given, is looked up in the bundle; its localized value becomes the
      // action command rather than the key itself.
      String text_str = null;
      if( text != null ) {
          text_str = bundle.getString(text);
      }
      JCheckBox button = new JCheckBox(text_str);

        String actionCommand = null;
        if (action != null) {
                actionCommand = bundle.getString(action);
        } 
        String mnemonic = null;
      if( fkey != null ) {
        mnemonic = bundle.getString(fkey);
      }
        if (actionCommand != null) {
                button.setActionCommand(actionCommand);
        }
        if (mnemonic != null && mnemonic.length() > 0) {
                button.setMnemonic(mnemonic.charAt(0));
        }
      
      String tooltip = null;
      if( tipkey != null ) {
        tooltip = bundle.getString(tipkey);
      }
      // An empty tooltip is skipped so that no blank tooltip is shown.
      if (tooltip != null && tooltip.length() != 0 ) {
        button.setToolTipText(tooltip);
      }
      return(button);
    }

    /**
     *  Check if the two Strings from a ResourceBundle clashes
     *  @return true if they clash
     */
    public static final boolean hasMnemonicClash(final SafeResourceBundle bundle, final String key1, final String key2) {
        // while setting mnemonics make sure that they don't clash
        if (PlatformUtil.isJDK1_3() || PlatformUtil.isJDK1_2()) {
            // The check runs only on the platform versions tested above; on any other version this
            // always returns false.
            final String mnemonic1 = (key1 != null) ? bundle.getString(key1) : null;
            if( mnemonic1 != null && mnemonic1.length() > 0 ) {
              final String mnemonic2 = (key2 != null) ? bundle.getString(key2) : null;
              // Only first characters are compared, matching how the factory methods take a
              // mnemonic; the comparison is case-sensitive.
              if( mnemonic2 != null && mnemonic2.length() > 0 && mnemonic1.charAt(0) == mnemonic2.charAt(0) ) {
                return true;
              }
            }
        }
        return false;
    }

    /**
     *  Creates and configures a JLabel from a given ResourceBundle.
     *  Lends the usage of Strings from ResourceBundle
     *
     * @param  bundle    ResourceBundle to find the label text
     * @param  text      String key to find the label text from the ResourceBundle
     * @param  fkey      String key to find the label mnemonic from the ResourceBundle
     * @param  labelFor  Component associated with this JLabel or null for none
     * @return A configured JLabel
     */
  
    public static final JLabel createLabel(final SafeResourceBundle bundle, final String text, final String fkey, final Component labelFor) {
      String text_str = null;
      if( text != null ) {
        text_str = bundle.getString(text);
      }
      // The mnemonic is displayed on the label, and setLabelFor makes it move focus to the
      // associated component.
      JLabel label = new JLabel(text_str);
      
      String mnemonic = null;
      if( fkey != null ) {
              mnemonic = bundle.getString(fkey);
      }
      if (labelFor != null) {
              label.setLabelFor(labelFor);
      }
      if (mnemonic != null && mnemonic.length() > 0) {
        label.setDisplayedMnemonic(mnemonic.charAt(0));
      }
      return(label);
    }

  /**
   *  Configures a JButton with a text, mnemonic, actionCommand and toolTip from the
   *  specified ResourceBundle.
   */
  public static final void configureButton(final JButton button, final SafeResourceBundle bundle, final String text, final String f_key, final String action, final String tip_key) {
    // The text is always set, so a null key clears any existing button text.
    final String text_str = (text != null) ? bundle.getString(text) : null;
    button.setText(text_str);

    final String mnemonic_str = (f_key != null) ? bundle.getString(f_key) : null;
    if( mnemonic_str != null && mnemonic_str.length() > 0) {
            button.setMnemonic(mnemonic_str.charAt(0));
    }
    // The action command is set even when the looked-up value is empty; only a null value is
    // skipped.
    final String action_str = (action != null) ? bundle.getString(action) : null;
    if (action_str != null) {
            button.setActionCommand(action_str);
    }
    final String tooltip = (tip_key != null) ? bundle.getString(tip_key) : null;
    if (tooltip != null && tooltip.length() != 0 ) {
      button.setToolTipText(tooltip);
    }
  }

}
