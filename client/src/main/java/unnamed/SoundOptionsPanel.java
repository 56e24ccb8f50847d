/*
 * Options panel for sound preferences. A master "sound enabled" check box sits on top, and
 * per-event check boxes sit in a titled inner panel below it. Each event box is added only when
 * its feature (messaging, alerts, presence, news) is turned on in AppConfig; otherwise it is
 * disabled and hidden. loadSettings fills every box from a Properties set. saveSettings writes the
 * master flag always and each event flag only for enabled features. A SoundToggleListener watches
 * the master box and reaches the boxes through the static getters.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class SoundOptionsPanel extends JPanel {

	private JCheckBox sendMessageBox;
	private JCheckBox soundEnabledBox;
	private JCheckBox alertBox;
	private JCheckBox receiveMessageBox;
	private JCheckBox statusChangeBox;
	private JCheckBox newsMessageBox;
	private JPanel soundPanel;

	/**
	 * Shared by all instances; box texts and mnemonics come from it by key.
	 */
	static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.config.config");

	public SoundOptionsPanel() {
		initComponents();
	}

	public final boolean isSoundEnabled() {
		return soundEnabledBox.isSelected();
	}

	/**
	 * Sets every box, including hidden ones, from the given properties through
	 * PreferenceProperties.
	 */
	public final void loadSettings(Properties props) {
		soundEnabledBox.setSelected(PreferenceProperties.isSoundEnabled(props));
		sendMessageBox.setSelected(PreferenceProperties.isSendMessageSoundEnabled(props));
		receiveMessageBox.setSelected(PreferenceProperties.isReceiveMessageSoundEnabled(props));
		alertBox.setSelected(PreferenceProperties.isAlertSoundEnabled(props));
		newsMessageBox.setSelected(PreferenceProperties.isNewsMessageSoundEnabled(props));
		statusChangeBox.setSelected(PreferenceProperties.isStatusChangeSoundEnabled(props));
	}

	/**
	 * Flags of disabled features are not written. With news off, for example, the news key in
	 * props keeps whatever value it had before.
	 */
	public final void saveSettings(Properties props) {
		PreferenceProperties.setSoundEnabled(props, soundEnabledBox.isSelected());
		// Messaging controls two flags, send and receive, so both are saved together under one
		// check.
		if (AppConfig.messagingEnabled) {
			PreferenceProperties.setSendMessageSoundEnabled(props, sendMessageBox.isSelected());
			PreferenceProperties.setReceiveMessageSoundEnabled(props, receiveMessageBox.isSelected());
		}
		if (AppConfig.alertsEnabled)
			PreferenceProperties.setAlertSoundEnabled(props, alertBox.isSelected());
		if (AppConfig.presenceEnabled)
			PreferenceProperties.setStatusChangeSoundEnabled(props, statusChangeBox.isSelected());
		if (AppConfig.newsEnabled)
			PreferenceProperties.setNewsMessageSoundEnabled(props, newsMessageBox.isSelected());
	}

	/**
	 * Called once from the constructor; every box field is null until it runs, so the other
	 * methods depend on it.
	 */
	private final void initComponents() {
		java.awt.GridBagConstraints gridBagConstraints;

		soundPanel = new JPanel();
		receiveMessageBox = new JCheckBox();
		alertBox = new JCheckBox();
		statusChangeBox = new JCheckBox();
		sendMessageBox = new JCheckBox();
		soundEnabledBox = new JCheckBox();
		newsMessageBox = new JCheckBox();

		setLayout(new java.awt.GridBagLayout());

		soundPanel.setLayout(new java.awt.GridBagLayout());

		// The inner panel's titled border labels the group of per-event boxes.
		soundPanel.setBorder(new TitledBorder(bundle.getString("pnlPlaySoundWhenBorder_text")));

		receiveMessageBox.setText(bundle.getString("chkOnReceiveMessage_text"));
		// charAt(0) is taken unchecked, so each *_M key must give a non-empty text.
		receiveMessageBox.setMnemonic(bundle.getString("chkOnReceiveMessage_text_M").charAt(0));

		// Each box gets a fresh constraints object; gridy alone fixes its row, from 1 (receive)
		// down to 5 (news).
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
		// When messaging is off the box is never added to the panel, and it is also disabled and
		// hidden in case other code adds it.
		if (AppConfig.messagingEnabled)
			soundPanel.add(receiveMessageBox, gridBagConstraints);
		else {
			receiveMessageBox.setEnabled(false);
			receiveMessageBox.setVisible(false);
		}

		alertBox.setText(bundle.getString("chkOnAlert_text"));
		alertBox.setMnemonic(bundle.getString("chkOnAlert_text_M").charAt(0));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
		if (AppConfig.alertsEnabled)
			soundPanel.add(alertBox, gridBagConstraints);
		else {
			alertBox.setEnabled(false);
			alertBox.setVisible(false);
		}

		statusChangeBox.setText(bundle.getString("chkOnStatusChange_text"));
		statusChangeBox.setMnemonic(bundle.getString("chkOnStatusChange_text_M").charAt(0));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
		if (AppConfig.presenceEnabled)
			soundPanel.add(statusChangeBox, gridBagConstraints);
		else {
			statusChangeBox.setEnabled(false);
			statusChangeBox.setVisible(false);
		}

		sendMessageBox.setText(bundle.getString("chkOnSendMessage_text"));
		sendMessageBox.setMnemonic(bundle.getString("chkOnSendMessage_text_M").charAt(0));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 4;
		// Only rows 4 and 5 set weightx to 1.0, which gives the inner panel's column its
		// horizontal stretch.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
		if (AppConfig.messagingEnabled)
			soundPanel.add(sendMessageBox, gridBagConstraints);
		else {
			sendMessageBox.setEnabled(false);
			sendMessageBox.setVisible(false);
		}

		newsMessageBox.setText(bundle.getString("chkOnNewNewsMessage_text"));
		newsMessageBox.setMnemonic(bundle.getString("chkOnNewNewsMessage_text_M").charAt(0));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 5;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
		if (AppConfig.newsEnabled)
			soundPanel.add(newsMessageBox, gridBagConstraints);
		else {
			newsMessageBox.setEnabled(false);
			newsMessageBox.setVisible(false);
		}

		// The inner panel goes at row 1 of the outer panel, below the master box at row 0, even
		// though it is added first.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 10, 5);
		add(soundPanel, gridBagConstraints);

		soundEnabledBox.setText(bundle.getString("chkSoundEnabled_text"));
		soundEnabledBox.setMnemonic(bundle.getString("chkSoundEnabled_text_M").charAt(0));

		// The listener receives this panel so it can reach the boxes through the static getters
		// below.
		soundEnabledBox.addChangeListener(new SoundToggleListener(this));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		// The larger left inset (10) sets the master box slightly in from the inner panel.
		gridBagConstraints.insets = new java.awt.Insets(2, 10, 2, 5);
		add(soundEnabledBox, gridBagConstraints);

	}

	/**
	 * Static getters that give package classes such as SoundToggleListener the panel's private
	 * components.
	 */
	final static JCheckBox getSoundEnabledBox(SoundOptionsPanel panel) {
		return panel.soundEnabledBox;
	}

	final static JPanel getSoundPanel(SoundOptionsPanel panel) {
		return panel.soundPanel;
	}

	final static JCheckBox getSendMessageBox(SoundOptionsPanel panel) {
		return panel.sendMessageBox;
	}

	final static JCheckBox getReceiveMessageBox(SoundOptionsPanel panel) {
		return panel.receiveMessageBox;
	}

	final static JCheckBox getAlertBox(SoundOptionsPanel panel) {
		return panel.alertBox;
	}

	final static JCheckBox getStatusChangeBox(SoundOptionsPanel panel) {
		return panel.statusChangeBox;
	}

	final static JCheckBox getNewsMessageBox(SoundOptionsPanel panel) {
		return panel.newsMessageBox;
	}
}
