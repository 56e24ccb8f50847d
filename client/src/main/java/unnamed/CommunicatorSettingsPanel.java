/*
 * Builds a panel of check boxes and combo boxes for the messenger's general preferences and moves
 * their values between the widgets and a Properties object. The constructor creates every widget
 * but lays out only those the ClientEnv feature flags and the platform allow. setValuesFrom loads
 * a Properties into the widgets and putProperties writes them back, using one index-to-minutes
 * table for idle time, while the auto logon choice goes to ClientEnv.autoLogon instead of the
 * Properties. On Windows the tray icon box enables or disables the hide-when-minimized box through
 * stateChanged.
 */
package unnamed;

import com.meltatra.im.jni.JNILink;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class renders the communicator settings panel
 */
public class CommunicatorSettingsPanel extends JPanel implements ChangeListener {
    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.config.config");
    JPanel communicatorPanel, panel;
    JCheckBox autoLogonBox, showBuddyBox, hideWhenMinimizedBox, showTrayIconBox, offlineStatusBox, userStatusChangeBox;
    JLabel idleLabel;
    JComboBox idleComboBox;
    TitledBorder borderTitle;
    JPanel idlePanel, fontPanel;
    JLabel fontLabel;
    JComboBox fontSizeCombo, fontColorCombo;

    public CommunicatorSettingsPanel() {
        initComponents();
    }

    private final void initComponents() {
        this.communicatorPanel = new JPanel();
        this.panel = new JPanel();
        // On platforms other than Windows these plain boxes are never added to the panel, but
        // setValuesFrom and putProperties still read and write them; on Windows they are replaced
        // below.
        this.hideWhenMinimizedBox = new JCheckBox();
        this.showTrayIconBox = new JCheckBox();
        this.userStatusChangeBox = new JCheckBox();
        this.idleLabel = new JLabel();
        this.idleComboBox = new JComboBox();
        this.borderTitle = new TitledBorder(bundle.getString("communicatorSettingsBorder_title"));
        this.idlePanel = new JPanel();
        this.fontPanel = new JPanel();
        this.fontLabel = new JLabel();
        this.fontSizeCombo = new JComboBox();
        this.fontColorCombo = new JComboBox();
        
        this.setLayout(new GridBagLayout());
        this.setPreferredSize(new Dimension(357, 323));
        // Starts hidden, so whoever uses the panel has to make it visible.
        this.setVisible(false);
        this.communicatorPanel.setOpaque(false);
        this.communicatorPanel.setBorder(borderTitle);
        // An empty tooltip string becomes null, so no empty tooltip is shown.
        this.communicatorPanel.setToolTipText(bundle.getString("pnlBorderCommunicator_toolTipText").length() != 0 ? bundle.getString("pnlBorderCommunicator_toolTipText") : null);
        this.communicatorPanel.setLayout(new GridBagLayout());
        this.add(communicatorPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
        this.autoLogonBox = ComponentFactory.createCheckBox(bundle, null, "chkAutoLogon_text", "chkAutoLogon_text_M", "chkAutoLogon_toolTipText");
        communicatorPanel.add(
                autoLogonBox,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(8, 5, 2, 5), 0, 0));

        showBuddyBox = ComponentFactory.createCheckBox(bundle, null,  "chkShowBuddy_text", "chkShowBuddy_text_M", "chkShowBuddy_toolTipText");
        showBuddyBox.setOpaque(false);
        // Selected by default until setValuesFrom applies the stored preference.
        showBuddyBox.setSelected(true);
        // When the contact list is off the box is hidden and disabled, but it keeps its selection.
        if (ClientEnv.contactListEnabled) {
            communicatorPanel.add(
                    showBuddyBox,
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
        } else {
            showBuddyBox.setVisible(false);
            showBuddyBox.setEnabled(false);
        }

        offlineStatusBox = ComponentFactory.createCheckBox(bundle, null, "chkOfflineStatus_text", "chkOfflineStatus_text_M", "chkOfflineStatus_toolTipText");
        // The offline status box follows the idle feature flag, not the contact list flag.
        if (ClientEnv.idleStatusEnabled) {
            communicatorPanel.add(
                    offlineStatusBox,
                    new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
        } else {
            offlineStatusBox.setVisible(false);
            offlineStatusBox.setEnabled(false);
        }

        userStatusChangeBox = ComponentFactory.createCheckBox(bundle, null, "chkShowUserStatusChange_text", "chkShowUserStatusChange_text_M", "chkShowUserStatusChange_toolTipText");
        if(ClientEnv.contactListEnabled)
        communicatorPanel.add(userStatusChangeBox, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
        else {
            userStatusChangeBox.setVisible(false);
            userStatusChangeBox.setEnabled(false);
        }

        //beginning of idle setting
        idlePanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        idlePanel.add(idleLabel);
        idlePanel.add(idleComboBox);
        if (ClientEnv.idleStatusEnabled) {
            communicatorPanel.add(idlePanel, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));
        } else {
            idlePanel.setEnabled(false);
            idlePanel.setVisible(false);
        }
        
        //setting idle label text and mnemonic
        idleLabel.setText(bundle.getString("idle_inactive"));
        idleLabel.setLabelFor(idleComboBox);
        final String text1_M = bundle.getString("idle_inactive_M");
        // The mnemonic is the first character of the bundle text and is skipped when that text is
        // empty.
        if (text1_M != null && text1_M.length() > 0) {
            idleLabel.setDisplayedMnemonic(text1_M.charAt(0));
        }
        
        //beginning of font formatting setting
        fontPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
               
        //setting label text and mnemonic
        fontLabel.setText(bundle.getString("Contact_List_Formatting"));
        fontLabel.setLabelFor(fontSizeCombo);
        final String text2_M = bundle.getString("Contact_List_Formatting_M");
        if (text2_M != null && text2_M.length() > 0) {
            fontLabel.setDisplayedMnemonic(text2_M.charAt(0));
        }
        fontSizeCombo.setPreferredSize(new Dimension(55, 22));
        fontColorCombo.setPreferredSize(new Dimension(55, 22));
        
        fontPanel.add(fontLabel);
        fontPanel.add(fontSizeCombo);
        fontPanel.add(fontSizeCombo);
        fontPanel.add(fontColorCombo);
        if (ClientEnv.contactListEnabled) {
            communicatorPanel.add(fontPanel, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));
        } else {
            fontPanel.setEnabled(false);
            fontPanel.setVisible(false);
        }

        // Both lists are filled here so that setValuesFrom can select by index or by item in them.
        populateColors();
        populateFontSizes();
        if (PlatformUtil.isWin()) {
            this.showTrayIconBox = ComponentFactory.createCheckBox(bundle, null, "chkShowTrayIcon_text", "chkShowTrayIcon_text_M", "chkShowTrayIcon_toolTipText");
            communicatorPanel.add(
                    showTrayIconBox,
                    new GridBagConstraints(0, 7, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
            // The listener keeps the hide box enabled only while the tray box is selected; it also
            // fires when setValuesFrom selects the tray box.
            this.showTrayIconBox.addChangeListener(this);

            this.hideWhenMinimizedBox = ComponentFactory.createCheckBox(bundle, null, "chkHideWhenMinimized_text", "chkHideWhenMinimized_text_M", "chkHideWhenMinimized_toolTipText");
            communicatorPanel.add(
                    this.hideWhenMinimizedBox,
                    new GridBagConstraints(0, 8, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 25, 2, 5), 0, 0));
            // Both boxes start unselected, so the hide box starts disabled.
            hideWhenMinimizedBox.setEnabled(showTrayIconBox.isSelected());
        }

        // Initialise the Idle combo box
        populateIdleOptions();
        // Without the native library the idle choice is hidden, and putProperties then leaves the
        // stored idle time as it was.
        idleComboBox.setVisible(JNILink.JNI_LOADED);
        idleLabel.setVisible(JNILink.JNI_LOADED);
    }

    /**
     * Item i of the color combo is colorItems[i], the index getSelectedColor relies on.
     */
    private final void populateColors() {
        for (int i = 0; i < FontFaces.colorItems.length; i++) {
            fontColorCombo.addItem(FontFaces.colorItems[i]);
        }
    }

    private final void populateFontSizes() {
        fontSizeCombo.addItem("10");
        fontSizeCombo.addItem("12");
        fontSizeCombo.addItem("14");
        fontSizeCombo.addItem("18");
        fontSizeCombo.addItem("24");
        fontSizeCombo.addItem("36");
    }

    public final Color getSelectedColor() {
        // colorIcons is read at the index selected among the colorItems in the combo, so the two
        // arrays must line up by index.
        return ((ColorIcon)FontFaces.colorIcons[fontColorCombo.getSelectedIndex()]).getColor();
    }
    
    public final int getSelectedFontSize() {
        // The items are numeric strings, so for example "14" gives 14.
        return Integer.parseInt((String)fontSizeCombo.getSelectedItem());
    }
    
    /**
     * Set the values of the components based on the passed Properties
     *
     */
    public final void setValuesFrom(final Properties p) {
        autoLogonBox.setSelected(ClientEnv.autoLogon);
        // The box mirrors ClientEnv.autoLogon and is enabled only when it is on, so here auto
        // logon can be turned off but not on; restricted mode disables it in any case.
        if (ClientEnv.autoLogon)
            autoLogonBox.setEnabled(true);
        else
            autoLogonBox.setEnabled(false);

        if (ClientEnv.restrictedMode) {
            autoLogonBox.setEnabled(false);
        }

        //show buddy properties
        ClientEnv.debug("DEBUG: CommunicatorSettings, initProperties p: " + p);
        showBuddyBox.setSelected(PreferenceProperties.isShowBuddy(p));

        //tray icon and hide when minimized options
        ClientEnv.debug("DEBUG: CommunicatorSettings, Prop: " + PreferenceProperties.isShowTrayIcon(p));
        showTrayIconBox.setSelected(PreferenceProperties.isShowTrayIcon(p));
        hideWhenMinimizedBox.setSelected(PreferenceProperties.isHideWhenMinimized(p));

        // Status change alerts are stored as 1 or 0, and only 1 selects the box.
        userStatusChangeBox.setSelected(PreferenceProperties.getStatusChangeAlert(p) == 1);
        offlineStatusBox.setSelected(PreferenceProperties.isOfflineStatus(p)); 

        // Idle minutes map to combo indexes 0 to 6 in the order of populateIdleOptions; for
        // example 20 minutes selects index 4 and 60 selects index 6.
        switch (PreferenceProperties.getIdleTime(p)) {
            case 0 :
                idleComboBox.setSelectedIndex(0);
                break;
            case 5 :
                idleComboBox.setSelectedIndex(1);
                break;
            case 10 :
                idleComboBox.setSelectedIndex(2);
                break;
            case 15 :
                idleComboBox.setSelectedIndex(3);
                break;
            case 20 :
                idleComboBox.setSelectedIndex(4);
                break;
            case 30 :
                idleComboBox.setSelectedIndex(5);
                break;
            case 60 :
                idleComboBox.setSelectedIndex(6);
                break;
            default :
                // Any other value selects index 1, the 5 minutes that putProperties stores for an
                // index it does not know.
                idleComboBox.setSelectedIndex(1);

        }
        // The size is selected by its string; a size not in the list, such as 16, leaves the
        // selection unchanged because the combo is not editable.
        fontSizeCombo.setSelectedItem(String.valueOf(PreferenceProperties.getFontSize(p)));
        // FontFaces.indexOf finds the stored color among colorItems, the same items the combo
        // holds.
        fontColorCombo.setSelectedIndex(FontFaces.indexOf(FontFaces.colorItems, PreferenceProperties.getFontColor(p)));
    }

      /**
       * Put the selected options into the passed Properties
       */

      public final void putProperties(final Properties p) {
          // Every box is written even when hidden, so features switched off keep the value they
          // were loaded with.
          PreferenceProperties.setOfflineStatus(p, offlineStatusBox.isSelected());
          
          PreferenceProperties.setShowBuddy(p,showBuddyBox.isSelected());
          PreferenceProperties.setShowTrayIcon(p, showTrayIconBox.isSelected());
          PreferenceProperties.setHideWhenMinimized(p, hideWhenMinimizedBox.isSelected());
          // A selected box stores 1, otherwise 0, matching the test for 1 in setValuesFrom.
          PreferenceProperties.setStatusChangeAlert(p, userStatusChangeBox.isSelected()?1:0);
          // Auto logon is written to the global ClientEnv.autoLogon, not into p.
          ClientEnv.autoLogon = isAutoLogonSelected();

          // clear the auto logon profile if it is turned off
          if(!ClientEnv.autoLogon) {
                  // Turning it off clears the saved auto logon profile of the current logon user
                  // and server.
                  PreferenceProperties.clearAutoLogon(ClientEnv.logonUser, ClientEnv.logonServer, false, true);
          }

          // isVisible is the combo's own flag, set from JNILink.JNI_LOADED in initComponents.
          // Hiding idlePanel does not clear it, so the idle time is written whenever the native
          // library is loaded.
          if (JNILink.JNI_LOADED && idleComboBox.isVisible()) {
              // This is the inverse of the table in setValuesFrom; for example index 5 stores 30
              // minutes.
              switch (idleComboBox.getSelectedIndex()) {
                  case 0 :
                      PreferenceProperties.setIdleTime(p, 0);
                      break;
                  case 1 :
                      PreferenceProperties.setIdleTime(p, 5);
                      break;
                  case 2 :
                      PreferenceProperties.setIdleTime(p, 10);
                      break;
                  case 3 :
                      PreferenceProperties.setIdleTime(p, 15);
                      break;
                  case 4 :
                      PreferenceProperties.setIdleTime(p, 20);
                      break;
                  case 5 :
                      PreferenceProperties.setIdleTime(p, 30);
                      break;
                  case 6 :
                      PreferenceProperties.setIdleTime(p, 60);
                      break;
                  default :
                      PreferenceProperties.setIdleTime(p, 5);
              }
          }
          
          ClientEnv.debug("CommunicatorSettingsPanel.putProperties(): ((ColorFillIcon)cmbFontColor.getSelectedItem()).getColor(): "+ 
                  ((ColorIcon)fontColorCombo.getSelectedItem()).getColor().toString());
          // The combo items are ColorIcon objects, so the color comes from the selected item
          // itself.
          PreferenceProperties.setFontColor(p, 
                  ((ColorIcon)fontColorCombo.getSelectedItem()).getColor());
          // The size is stored as the selected string, for example "18".
          PreferenceProperties.setFontSize(p, 
                  (String)fontSizeCombo.getSelectedItem());
    }

  

    /**
     * Is the autoLogon button selected
     */
    public final boolean isAutoLogonSelected() {
        return autoLogonBox.isSelected();
    }

    
    /**
     * Is hide when minimized selected
     */
    public final boolean isHideWhenMinimizedSelected() {
        return hideWhenMinimizedBox.isSelected();
    }
    /**
     * Is show buddy selected
     */
    public final boolean isShowBuddySelected() {
        return showBuddyBox.isSelected();
    }

    /**
     * Check the show buddy button
     */
    public final void checkShowBuddy() {
        // Only selects the box; nothing reaches the properties until putProperties runs.
        showBuddyBox.setSelected(true);
    }

    private final void populateIdleOptions()
    {
        // Initialise the Idle combo box
        idleComboBox.addItem(bundle.getString("Never"));
        idleComboBox.addItem(bundle.getString("after5"));
        idleComboBox.addItem(bundle.getString("after10"));
        idleComboBox.addItem(bundle.getString("after15"));
        idleComboBox.addItem(bundle.getString("after20"));
        idleComboBox.addItem(bundle.getString("after30"));
        idleComboBox.addItem(bundle.getString("after1"));
    }

    /** Implements javax.swing.event.ChangeListener and handles ChangeEvent */
    public final void stateChanged(final ChangeEvent e) {
        // Other sources are ignored; only the tray box drives the enabled state of the hide box.
        if (e.getSource() == showTrayIconBox) {
            hideWhenMinimizedBox.setEnabled(showTrayIconBox.isSelected());
        }
    }
}
