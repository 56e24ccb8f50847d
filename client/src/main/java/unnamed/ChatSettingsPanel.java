/*
 * Builds a titled chat-settings panel with two checkboxes and a formatting row of font-size and
 * colour combos, and copies those choices to and from a Properties object. load moves preferences
 * into the controls and save writes them back, with the multiple-start box holding the inverse of
 * the single-start preference. The colour combo is filled from FontFaces.colorIcons in order, so a
 * selected index lines up with that array's order, and the font-size combo holds strings that are
 * parsed to integers when read.
 */
package unnamed;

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

public class ChatSettingsPanel extends JPanel{
    JPanel container;
    JCheckBox multipleStartCheck;
    JCheckBox sendOnEnterCheck;
    JPanel formattingPanel;
    JLabel formattingLabel;
    JComboBox fontSizeCombo;
    JComboBox colorCombo;
    TitledBorder  border;
    
    static SafeResourceBundle resources= new SafeResourceBundle("com.meltatra.im.client.swing.config.config");
    
    public ChatSettingsPanel(){
        initComponents();
    }
    
    private final void initComponents(){
        container = new JPanel();
        formattingPanel = new JPanel();
        formattingLabel = new JLabel();
        fontSizeCombo = new JComboBox();
        colorCombo = new JComboBox();
        border = new TitledBorder(resources.getString("chatSettingsBorder_title"));
        
        setLayout(new  GridBagLayout());
        // The panel starts hidden, so whoever shows it must make it visible.
        setVisible(false);
        container.setBorder(border);
        container.setLayout(new GridBagLayout());
        // The titled container sits in the single cell, anchored north, stretching in both
        // directions, with horizontal weight 1 and no vertical weight.
        add(container, new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.NORTH,
                GridBagConstraints.BOTH,new Insets(2,5,2,5),0,0));
        multipleStartCheck = ComponentFactory.createCheckBox(resources, null,
                                                               "Start_multiple",
                                                               "Start_multiple_M", null);
        container.add(multipleStartCheck, new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,new Insets(2,5,2,5),0,0));        
        sendOnEnterCheck = ComponentFactory.createCheckBox(resources, null,
                                                               "Send_on_enter",
                                                               "Send_on_enter_M", null);
        container.add(sendOnEnterCheck, new GridBagConstraints(0,1,1,1,1.0,0.0,GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,new Insets(2,5,2,5),0,0));
        formattingPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        formattingPanel.add(formattingLabel);
        formattingLabel.setText(resources.getString("Chat_Compose_Formatting"));
        formattingLabel.setLabelFor(fontSizeCombo);
        // Only the first character of the mnemonic string is used, so that resource must not be
        // empty.
        formattingLabel.setDisplayedMnemonic(resources.getString("Chat_Compose_Formatting_M").charAt(0));
        fontSizeCombo.setPreferredSize(new Dimension(55, 22));
        formattingPanel.add(fontSizeCombo);
        colorCombo.setPreferredSize(new Dimension(55,22));
        formattingPanel.add(colorCombo);
        // Both combos are filled before the formatting row is added, so load can select items as
        // soon as the panel exists.
        populateColors();
        populateFontSizes();
        
        // REMAINDER makes the formatting row span every column below the two checkboxes.
        container.add(formattingPanel, new GridBagConstraints(0,2,GridBagConstraints.REMAINDER,1,1.0,0.0,GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0),0,0));
        
    }
    
    private final void populateColors(){
        for(int i=0; i<FontFaces.colorIcons.length;i++)
            colorCombo.addItem(FontFaces.colorIcons[i]);
    }
    
    private final void populateFontSizes(){
        // The sizes offered are fixed; a saved size outside this list leaves the non-editable
        // combo's selection unchanged when load sets it.
        fontSizeCombo.addItem("10");
        fontSizeCombo.addItem("12");
        fontSizeCombo.addItem("14");
        fontSizeCombo.addItem("18");
        fontSizeCombo.addItem("24");
        fontSizeCombo.addItem("36");
    }
    
    /**
     * Relies on FontFaces.colors being in the same order as the colorIcons placed in the combo,
     * since only the index is carried across.
     */
    public final Color getSelectedColor(){
        return((ColorIcon) FontFaces.colors[colorCombo.getSelectedIndex()]).
               getColor();
    }
    
    /**
     * The selected string is parsed, so "14" gives 14.
     */
    public final int getSelectedFontSize(){
        return(Integer.parseInt((String)fontSizeCombo.getSelectedItem()));
    }

    public final void load(Properties prefs){
        // The preference stores single start, so a saved true leaves the multiple-start box
        // unchecked and save inverts it back.
        multipleStartCheck.setSelected(!PreferenceProperties.getSingleStart(prefs));
        sendOnEnterCheck.setSelected(PreferenceProperties.getSendOnEnter(prefs));
        // The saved colour is turned into a position in colorIcons, which matches the combo order
        // filled by populateColors.
        colorCombo.setSelectedIndex(FontFaces.indexOf(FontFaces.colorIcons, PreferenceProperties.getChatColor(prefs)));
        fontSizeCombo.setSelectedItem(String.valueOf(PreferenceProperties.getChatFontSize(prefs)));
    }

    public final void save(Properties prefs){
        PreferenceProperties.setSingleStart(prefs, !multipleStartCheck.isSelected());
        PreferenceProperties.setSendOnEnter(prefs, sendOnEnterCheck.isSelected());
        // Stores the colour taken from the selected icon and the font size as its string, for
        // example "18".
        PreferenceProperties.setChatColor(prefs, ((ColorIcon) colorCombo.getSelectedItem()).getColor());
        PreferenceProperties.setChatFontSize(prefs, (String)fontSizeCombo.getSelectedItem());
    }
}
