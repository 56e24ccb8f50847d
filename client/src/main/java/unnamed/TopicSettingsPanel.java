/*
 * Builds a preferences panel for topic and news options and copies their values between a
 * Properties object and the Swing controls. The constructor fixes the internal placement names,
 * then initComponents lays out the controls and fillCombos fills both combo boxes. loadSettings
 * and saveSettings rely on position matching: delayValues mirrors delayCombo and placements
 * mirrors tabPlacementCombo. An item listener stays on the hide-tabs box until detachListeners
 * removes it.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 *	Implements GUI for topic settings.
 *	<b><i>(This is not a JavaBean)</b></i>
 *    
 */

public class TopicSettingsPanel extends JPanel {

	/**
	* "Top" tabs placement string. This is for internal storage,
	* the localized	Displayed value is <code>configBundle.getString("cmbTabPlacement_value_Top")</code>;
	*/
	public final static String POSITION_TOP = "Top";
	/**
	* "Bottom" tabs placement string. This is for internal storage,
	* the localized Displayed value is <code>configBundle.getString("cmbTabPlacement_value_Bottom")</code>;
	*/
	public final static String POSITION_BOTTOM = "Bottom";
	/**
	* "Right" tabs placement string. This is for internal storage,
	* the localized Displayed value is <code>configBundle.getString("cmbTabPlacement_value_Right")</code>;
	*/	
	public final static String POSITION_RIGHT = "Right";

	/**
	* "Left" tabs placment string. This is for internal storage,
	* the localized Displayed value is <code>configBundle.getString("cmbTabPlacement_value_Left")</code>;
	*/
	public final static String POSITION_LEFT = "Left";
	
	/**
	 * Delays in milliseconds as decimal strings, appended by createDelayItem in delayCombo item
	 * order, so a position here is that delay's combo index.
	 */
	private Vector	delayValues = new Vector(10);
	/**
	 * Created with this panel, registered on hideTopicTabsCheck at the end of initComponents and
	 * removed by detachListeners.
	 */
	private HideTabsListener itemListener = new HideTabsListener(this);
	/**
	 * Internal placement names; entry i is the stored value for item i of tabPlacementCombo, whose
	 * captions fillCombos adds in the same order.
	 */
	private LinkedList placements;
	
	// Component declarations
	JPanel topicPanel;
	JCheckBox showTopicCheck;
	JCheckBox hideTopicCheck;
	JCheckBox rotateTopicCheck;
	JCheckBox hideTopicTabsCheck;
	JCheckBox newsCheck;
	JCheckBox alertChannelCheck;
	JCheckBox hideTopicToolsCheck;
	JPanel tabPlacementPanel;
	JLabel tabPlacementLabel;
	JComboBox tabPlacementCombo;
	JLabel delayLabel;
	JComboBox delayCombo;
	
	TitledBorder topicBorder;
	
	static SafeResourceBundle configBundle =
		new SafeResourceBundle("com.meltatra.im.client.swing.config.config");

	public TopicSettingsPanel() {
		String[] names = 
					{
						POSITION_TOP, 
						POSITION_BOTTOM, 
						POSITION_RIGHT, 
						POSITION_LEFT
					};
		// Held as a LinkedList so indexOf and get map between stored names and combo indexes, for
		// example index 1 to Bottom.
		placements = new LinkedList(Arrays.asList(names));	
		initComponents();
	}

	private final void initComponents() {
		topicPanel = new JPanel();
		hideTopicCheck = new JCheckBox();
		newsCheck = new JCheckBox();
		tabPlacementPanel = new JPanel();
		tabPlacementLabel = new JLabel();
		tabPlacementCombo = new JComboBox();
		
		delayLabel = new JLabel();
		delayCombo = new JComboBox();
		
		topicBorder = new TitledBorder(configBundle.getString("newsSettingsBorder_title"));
		
		setLayout(new GridBagLayout());

		setSize(387, 417);
		setVisible(false);
		topicPanel.setBorder(topicBorder);
		// An empty resource string becomes null, so the panel gets no tooltip rather than an empty
		// one.
		topicPanel.setToolTipText(
			configBundle.getString("pnlBorderTopic_toolTipText").length() == 0
				? null
				: configBundle.getString("pnlBorderTopic_toolTipText"));
		topicPanel.setLayout(new GridBagLayout());
		// The bordered inner panel takes all remaining cells and stretches horizontally, with
		// weights of 1.0 so it receives any extra space.
		this.add(
			topicPanel,
			new GridBagConstraints(
				0,
				0,
				GridBagConstraints.REMAINDER,
				GridBagConstraints.REMAINDER,
				1.0,
				1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(2, 5, 2, 5),
				0,
				0));
			
	
		showTopicCheck = ComponentFactory.createCheckBox(
				configBundle, null,
				"chkShowTopic_text", 
				"chkShowTopic_text_M",
				"chkShowTopic_toolTipText");
		// The first check box sits at row 0; later rows use RELATIVE, so each lands directly below
		// the component added before it.
		topicPanel.add(
			showTopicCheck,
			new GridBagConstraints(
				0,
				0,
				GridBagConstraints.REMAINDER,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(2, 5, 2, 5),
				0,
				0));
			
		rotateTopicCheck = ComponentFactory.createCheckBox(
				configBundle, null,
				"chkRotateTopic_text", 
				"chkRotateTopic_text_M",
				"chkRotateTopic_toolTipText");
		topicPanel.add(
			rotateTopicCheck,
			new GridBagConstraints(
				0,
				GridBagConstraints.RELATIVE,
				GridBagConstraints.REMAINDER,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(2, 5, 2, 5),
				0,
				0));
		
			hideTopicTabsCheck = ComponentFactory.createCheckBox(
					configBundle, null,
					"chkHideTopicTabs_text", 
					"chkHideTopicTabs_text_M",
					"chkHideTopicTabs_toolTipText");
		topicPanel.add(
			hideTopicTabsCheck,
			new GridBagConstraints(
				0,
				GridBagConstraints.RELATIVE,
				GridBagConstraints.REMAINDER,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(2, 5, 2, 5),
				0,
				0));

		alertChannelCheck = ComponentFactory.createCheckBox(
				configBundle, null,
				"chkAlertChannel_text", 
				"chkAlertChannel_text_M",
				"chkAlertChannel_toolTipText");
		topicPanel.add(
				alertChannelCheck,
			new GridBagConstraints(
				0,
				GridBagConstraints.RELATIVE,
				GridBagConstraints.REMAINDER,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(2, 5, 2, 5),
				0,
				0));
			
			
		hideTopicToolsCheck = ComponentFactory.createCheckBox(
							configBundle, null,
							"chkHideTopicTools_text", 
							"chkHideTopicTools_text_M",
							"chkHideTopicTools_toolTipText");
		topicPanel.add(
			hideTopicToolsCheck,
			new GridBagConstraints(
				0,
				GridBagConstraints.RELATIVE,
				GridBagConstraints.REMAINDER,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(2, 5, 2, 5),
				0,
				0));

	
		tabPlacementPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		tabPlacementLabel.setText(configBundle.getString("lblTabPlacement_text"));
		tabPlacementLabel.setToolTipText(configBundle.getString("lblTabPlacement_toolTipText").length() == 0
			? null
			: configBundle.getString("lblTabPlacement_toolTipText"));
		tabPlacementLabel.setLabelFor(tabPlacementCombo);
		tabPlacementLabel.setDisplayedMnemonic(configBundle.getString("lblTabPlacement_text_M").charAt(0));
		tabPlacementPanel.add(tabPlacementLabel);
		tabPlacementCombo.setToolTipText(configBundle.getString("cmbTabPlacement_toolTipText").length() == 0
			? null
			: configBundle.getString("cmbTabPlacement_toolTipText"));
		tabPlacementPanel.add(tabPlacementCombo);
		// Unlike the check boxes, the placement row fills both directions and has zero left and
		// right insets.
		topicPanel.add(
			tabPlacementPanel,
			new GridBagConstraints(
				0,
				GridBagConstraints.RELATIVE,
				GridBagConstraints.REMAINDER,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new Insets(2, 0, 2, 0),
				0,
				0));
		// Runs after both combo boxes exist; it also fills delayValues, which loadSettings
		// searches.
		fillCombos();	
		// Added last, so building the panel never reaches the listener; the setSelected calls in
		// loadSettings do reach it whenever the hide-tabs state changes.
		hideTopicTabsCheck.addItemListener(itemListener);
	}

	public final void loadSettings(Properties prefs) {
		// The stored delay is turned into a string and looked up in delayValues; 15000 finds index
		// 2 and selects the third item, while an unoffered value such as 20000 keeps the current
		// selection.
		int index = delayValues.indexOf(Integer.toString(PreferenceProperties.getTopicRefreshDelay(prefs)));
		if (index >= 0)
			delayCombo.setSelectedIndex(index);
		
		showTopicCheck.setSelected(PreferenceProperties.isShowTopic(prefs));
		hideTopicCheck.setSelected(PreferenceProperties.isHideTopic(prefs));
		rotateTopicCheck.setSelected(PreferenceProperties.isRotateTopic(prefs));
		hideTopicTabsCheck.setSelected(PreferenceProperties.isHideTopicTabs(prefs));
		alertChannelCheck.setSelected(PreferenceProperties.isAlertChannel(prefs));
		String placement = PreferenceProperties.getTabPlacement(prefs);
		// An unknown or missing placement name gives -1 and leaves the combo as it was.
		if(placements.indexOf(placement) > -1){
			tabPlacementCombo.setSelectedIndex(placements.indexOf(placement));
		}
		newsCheck.setSelected(PreferenceProperties.isShowNews(prefs));
		hideTopicToolsCheck.setSelected(PreferenceProperties.isHideTopicTools(prefs));
	}
	
	public final void saveSettings(Properties prefs) {
		// Every delayCombo item is a DelayItem, so the cast holds; each item was created with its
		// millisecond value, for example 30000 for the fourth.
		PreferenceProperties.setTopicRefreshDelay(prefs, ((DelayItem) delayCombo.getSelectedItem()).getDelay());
		PreferenceProperties.setHideTopicTabs(prefs, hideTopicTabsCheck.isSelected());
	  	PreferenceProperties.setHideTopic(prefs,  hideTopicCheck.isSelected());
	  	PreferenceProperties.setRotateTopic(prefs,  rotateTopicCheck.isSelected());
		// When this runs, prefs already holds the new delay, hide-tabs, hide-topic and rotate
		// values, but not yet the alert, show-topic, placement, news or tools values written
		// below.
		if (iIM.getInstance() != null) {
			iIM.getInstance().updateTopicSettings();
		}
	  	PreferenceProperties.setAlertChannel(prefs,  alertChannelCheck.isSelected());
	  	PreferenceProperties.setShowTopic(prefs,  showTopicCheck.isSelected());
	  	// The selected index is mapped back to the internal name, so index 2 stores Right rather
	  	// than its localized caption.
	  	String placement = (String)placements.get(tabPlacementCombo.getSelectedIndex());
		PreferenceProperties.setTabPlacement(prefs, placement);
		PreferenceProperties.setShowNews(prefs, newsCheck.isSelected());
		PreferenceProperties.setHideTopicTools(prefs, hideTopicToolsCheck.isSelected());
	
	}

	/**
	 * Call when the panel is discarded so hideTopicTabsCheck no longer keeps the listener built
	 * with this panel.
	 */
	public final void detachListeners(){
		hideTopicTabsCheck.removeItemListener(itemListener);
	}
	
	private final void fillCombos() {
		AppConfig.debug("   DEBUG SETTINGS: fillCombo()");
		
		// Delays run from 5000 to 300000 milliseconds; each createDelayItem call also appends its
		// value to delayValues.
		delayCombo.addItem(createDelayItem(configBundle.getString("5_Seconds"), 5000));
		delayCombo.addItem(createDelayItem(configBundle.getString("10_Seconds"), 10000));
		delayCombo.addItem(createDelayItem(configBundle.getString("15_Seconds"), 15000));
		delayCombo.addItem(createDelayItem(configBundle.getString("30_Seconds"), 30000));
		delayCombo.addItem(createDelayItem(configBundle.getString("1_Minute"), 60000));
		delayCombo.addItem(createDelayItem(configBundle.getString("2_Minutes"), 120000));
		delayCombo.addItem(createDelayItem(configBundle.getString("5_Minute"), 300000));
		// Index 2 is the 15000 ms entry, kept when loadSettings finds no matching stored delay.
		delayCombo.setSelectedIndex(2);
		
		// Captions must stay in the order of the placements list, because both are read by the
		// same index.
		tabPlacementCombo.addItem(configBundle.getString("cmbTabPlacement_value_Top"));
		tabPlacementCombo.addItem(configBundle.getString("cmbTabPlacement_value_Bottom"));
		tabPlacementCombo.addItem(configBundle.getString("cmbTabPlacement_value_Right"));
		tabPlacementCombo.addItem(configBundle.getString("cmbTabPlacement_value_Left"));
	}
	
	/**
	 * A convenience method to return the state of the show Topic CheckBox
	 */
	public final boolean isTopicShown() {
		return showTopicCheck.isSelected();
	}
	
	/**
	 * delayValues stays aligned with delayCombo only while each item is created and added in one
	 * call, as fillCombos does.
	 */
	private final DelayItem createDelayItem(String displayedValue, int realValue) {
		DelayItem item = new DelayItem(displayedValue, realValue);
		delayValues.addElement(Integer.toString(realValue));
		return item;
	}
	
	/**
	 * Hidden tabs force rotation on and lock the rotate box; clearing hide-tabs only unlocks it,
	 * leaving rotation selected until the user unchecks it.
	 */
	final void onHideTabsChanged(ItemEvent evt) {
		if (hideTopicTabsCheck.isSelected()) {
			rotateTopicCheck.setSelected(true);
			rotateTopicCheck.setEnabled(false);
		} else {
			rotateTopicCheck.setEnabled(true);
		}
	}
	

	
}
