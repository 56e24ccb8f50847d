/*
 * Login window that opens in one of two modes fixed at construction. The connecting mode shows a
 * "logging in" label and a Cancel button. The credentials mode shows user, password and an
 * editable server combo, auto-logon and SSL check boxes, and OK, Cancel and Help buttons. OK
 * starts a ConnectTask on its own thread, and connect() performs the network login from the
 * dialog's fields. On success it publishes the session in AppConfig and ClientEnv and saves the
 * logon properties. Cancel or closing the window hides and disposes the dialog and quits the
 * client. The static isConnecting and setFieldsEnabledOf give other classes in the package the
 * mode and a way to lock or unlock the inputs.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.jni.JNILink;
import com.meltatra.im.net.Config;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.SSLConnectionFactory;
import com.meltatra.im.util.HostPort;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import javax.net.ssl.SSLSocketFactory;

public final class LoginDialog extends MainFrame implements ActionListener,
		WindowListener {
	private TiledImageLabel splashPanel = null;

	JPanel splashContainer = new JPanel();

	JPanel credentialsPanel = new JPanel();

	JPanel checkPanel = new JPanel();

	JPanel buttonPanel = new JPanel();

	JPanel connectingPanel = new JPanel();

	SearchField userNameField = new SearchField();

	JButton okButton = new JButton();

	JButton cancelButton = new JButton();

	JLabel usernameLabel = new JLabel();

	JLabel passwordLabel = new JLabel();

	JPasswordField passwordField = new JPasswordField();

	JLabel serverLabel = new JLabel();

	JLabel connectingLabel = new JLabel();

	JCheckBox autoLogonBox = new JCheckBox();

	JButton helpButton = new JButton();

	JCheckBox useSslBox = new JCheckBox();

	JComboBox serverBox = new JComboBox();

	/**
	 * Shared by every instance; all dialog texts, mnemonics and tooltips come from it by
	 * LoginDialog_* keys.
	 */
	static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

	/**
	 * Chooses which panel initDialog builds; it is not changed after construction.
	 */
	private boolean connecting = false;

	public LoginDialog(boolean connecting) {
		this.connecting = connecting;
		initDialog();
	}

	/**
	 * The splash area is always added first, then exactly one of the connecting or credentials
	 * panels. The window listener is registered last, so closing the window goes through
	 * closeDialog(true).
	 */
	private final void initDialog() {
		setTitle(bundle.getString("LoginDialog_title"));
		getAccessibleContext().setAccessibleDescription( bundle.getString("LoginDialog_title"));
		setIconImage(IconLoader.loadAppIcon(this).getImage());
		setLocation(45, 45);
		getContentPane().setLayout(new GridBagLayout());

		splashContainer.setLayout(new GridBagLayout());
		splashContainer.setRequestFocusEnabled(false);
		// gridwidth 0 (REMAINDER) and weights of 1.0 make the splash span the row and take the
		// spare space; ipadx/ipady of 220 keep it at least that large.
		getContentPane().add(
				splashContainer,
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 1.0, 1.0, GridBagConstraints.NORTH,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 220, 220));

		//set background image in splash panel
		ImageIcon imIc = IconLoader.loadIcon("/com/sun/im/desktop/brand/logon_splash.gif", this);
		splashPanel = LafUtils.createBackground(splashContainer, imIc);
		splashPanel.centered = true;
		splashContainer.add(splashPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 220, 220));

		if (connecting) {
			// The SSL box is never shown in this mode, but it is still selected, so isUseSsl
			// reports true when only SSL connections are allowed.
			if (AppConfig.sslOnly)
				useSslBox.setSelected(true);
			showConnecting();
		} else
			showCredentials();

		addWindowListener(this);
	}

	/**
	 * Smaller window (300x200) holding only the status label and Cancel. Cancel is made the
	 * default button, so pressing Enter cancels.
	 */
	private final void showConnecting() {

		setSize(300, 200);

		connectingPanel.setLayout(new GridBagLayout());
		connectingPanel.setRequestFocusEnabled(false);

		connectingLabel.setText(bundle.getString("LoginDialog_logging_into_server"));

		connectingPanel.add(connectingLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTH,
				GridBagConstraints.NONE, new Insets(5, 2, 5, 2), 0, 0));

		ComponentFactory.configureButton(cancelButton, bundle, "LoginDialog_cancel", "LoginDialog_cancel_M", null,
				null);
		cancelButton.setDefaultCapable(true);
		getRootPane().setDefaultButton(cancelButton);
		connectingPanel.add(cancelButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH,
				GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));

		// Row 1 places this panel under the splash, which sits at row 0.
		getContentPane().add(connectingPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		cancelButton.addActionListener(this);

		cancelButton.requestFocus();
	}

	 /**
	  * Rows are added with RELATIVE, so the username, password, server and check-box rows appear
	  * in the order they are added. The button panel is pinned to row 4.
	  */
	 public final void showCredentials() {
		setSize(300, 300);

		credentialsPanel.setLayout(new GridBagLayout());
		getContentPane().add(credentialsPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 2, 0), 0, 0));

		usernameLabel.setText(bundle.getString("LoginDialog_username"));
		usernameLabel.setLabelFor(userNameField); // select name field when
		// selecting label
		String usernameMnemonic = bundle.getString("LoginDialog_username_M");
		// A mnemonic is set only when the bundle gives a non-empty text; only its first character
		// is used.
		if (usernameMnemonic != null && usernameMnemonic.length() > 0)
			usernameLabel.setDisplayedMnemonic(usernameMnemonic.charAt(0));
		credentialsPanel.add(usernameLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
		credentialsPanel.add(userNameField, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 0, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

		passwordLabel.setText(bundle.getString("LoginDialog_password"));
		passwordLabel.setLabelFor(passwordField); // select pass when
		// selecting label
		String passwordMnemonic = bundle.getString("LoginDialog_password_M");
		if (passwordMnemonic != null && passwordMnemonic.length() > 0)
			passwordLabel.setDisplayedMnemonic(passwordMnemonic.charAt(0));
		credentialsPanel.add(passwordLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
		passwordField.setEchoChar('*');
		credentialsPanel.add(passwordField, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 0, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

		serverLabel.setText(bundle.getString("LoginDialog_server"));
		serverLabel.setLabelFor(serverBox); // select server box when
		// selecting label
		String serverMnemonic = bundle.getString("LoginDialog_server_M");
		if (serverMnemonic != null && serverMnemonic.length() > 0)
			serverLabel.setDisplayedMnemonic(serverMnemonic.charAt(0));
		credentialsPanel.add(serverLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));

		// Editable, so the user can type a server not in the list; getServerName then reads the
		// editor text.
		serverBox.setEditable(true);
		// The drop-down list is shown in a heavyweight window instead of being painted inside the
		// dialog.
		serverBox.setLightWeightPopupEnabled(false);
		credentialsPanel.add(serverBox, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 0, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

		checkPanel.setLayout(new GridLayout());
		credentialsPanel.add(checkPanel, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
				GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
		autoLogonBox.setText(bundle.getString("LoginDialog_autologon"));
		// Unlike the other mnemonics this one is not checked, so the bundle must return a
		// non-empty text for this key.
		autoLogonBox.setMnemonic((bundle.getString("LoginDialog_autologon_M")).charAt(0));
		checkPanel.add(autoLogonBox);
		useSslBox.setText(bundle.getString("LoginDialog_use_ssl"));
		checkPanel.add(useSslBox);

		// One row of three equal cells for OK, Cancel and Help, with a 2-pixel horizontal gap.
		buttonPanel.setLayout(new GridLayout(1, 3, 2, 0));
		credentialsPanel.add(buttonPanel, new GridBagConstraints(0, 4, 0, 1, 1.0, 0.0, GridBagConstraints.SOUTH,
				GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

		ComponentFactory.configureButton(okButton, bundle, "LoginDialog_OK", "LoginDialog_OK_M", null, null);
		getRootPane().setDefaultButton(okButton); // clicked on enter
		buttonPanel.add(okButton);

		// Cancel is configured in both modes because the same button object serves both panels.
		ComponentFactory.configureButton(cancelButton, bundle, "LoginDialog_cancel", "LoginDialog_cancel_M", null, null);
		buttonPanel.add(cancelButton);

		String helpMnemonic = bundle.getString("LoginDialog_help_M");
		if (helpMnemonic != null && helpMnemonic.length() > 0)
			helpButton.setMnemonic(helpMnemonic.charAt(0));

		String helpToolTip = bundle.getString("LoginDialog_help_toolTip");
		if (helpToolTip != null && helpToolTip.length() > 0)
			helpButton.setToolTipText(helpToolTip);
		helpButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/help.gif", this));
		buttonPanel.add(helpButton);

		cancelButton.addActionListener(this);
		okButton.addActionListener(this);
		helpButton.addActionListener(this);

		// The SSL box is hidden unless a rule shows it. Only-SSL shows it checked and locked.
		// Selectable SSL shows it. Restricted logon with SSL unavailable then hides, clears and
		// locks it. Because that rule runs last it wins: with sslOnly, restrictedLogon and
		// sslUnavailable all true, the box ends hidden and unchecked.
		useSslBox.setVisible(false);
		//Don't show ssl, if SSL connection only is enabled then show it.
		if (AppConfig.sslOnly) {
			useSslBox.setVisible(true);
			useSslBox.setSelected(true);
			useSslBox.setEnabled(false);

		}
		if (AppConfig.sslSelectable)
			useSslBox.setVisible(true);
		if (AppConfig.restrictedLogon && AppConfig.sslUnavailable) {
			useSslBox.setSelected(false);
			useSslBox.setEnabled(false);
			useSslBox.setVisible(false);
		}
		// Keeps the login window above other windows through the native link.
		JNILink.alwaysOnTop(this, true);
	}

	@Override
	public final void prepareForShow() {

		// Restricted logon locks the auto-logon box each time before the dialog is shown. The beep
		// follows the superclass preparation.
		if (AppConfig.restrictedLogon) {
			autoLogonBox.setEnabled(false);
		} else {
			autoLogonBox.setEnabled(true);
		}

		super.prepareForShow();
		Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Copies the combo items in list order. An empty box gives a zero-length array.
	 */
	public final String[] getServers() {
		int itemCount = serverBox.getItemCount();
		Vector records = new Vector();
		for (int i = 0; i < itemCount; i++) {
			records.addElement(serverBox.getItemAt(i));
		}
		String servers[] = new String[records.size()];
		records.copyInto(servers);
		return servers;
	}

	public final String getServerName() {
		// the connecting dialog does not show the box, whose editor then holds nothing
		if (!serverBox.isEditable())
			return toServerString(serverBox.getSelectedItem());
		// The editor text is used, so a typed server name counts even though it was never added as
		// an item.
		return toServerString(serverBox.getEditor().getItem());
	}

	public final String getUserName() {
		return userNameField.getText();
	}

	public final String getPassword() {
		// The password characters are copied into a new String on each call.
		return new String(passwordField.getPassword());
	}

	/**
	 * Queues a DialogResetTask for this dialog on the Swing event thread.
	 */
	public final void runLater() {
		SwingUtilities.invokeLater(new DialogResetTask(this));
	}

	public final void setUseSslEnabled(boolean b) {
		useSslBox.setEnabled(b);
	}

	/**
	 * Enables and selects together, so passing false both clears the box and locks it.
	 */
	public final void setUseSsl(boolean b) {
		useSslBox.setEnabled(b);
		useSslBox.setSelected(b);
	}

	public final boolean isUseSsl() {
		return useSslBox.isSelected();
	}

	/**
	 * Items are appended to any already in the box, which is not cleared. Index 0 is then
	 * selected, and that is an older item if the box was not empty. The array must not be null.
	 */
	public final void setServers(String serverItems[]) {
		for (int i = 0; i < serverItems.length; i++) {
			serverBox.addItem(serverItems[i]);
		}
		if (serverItems.length > 0)
			serverBox.setSelectedIndex(0);
	}

	public final void setUserName(String username) {
		userNameField.setText(username);
	}

	public final boolean isAutoLogon() {
		return autoLogonBox.isSelected();
	}

	/** For the auto-logon and relogin, which log in without the user typing. */
	public final void setPassword(String password) {
		passwordField.setText(password);
	}

	public final void setAutoLogon(boolean b) {
		autoLogonBox.setSelected(b);
	}

	public final void setAutoLogonEnabled(boolean b) {
		autoLogonBox.setEnabled(b);
	}

	public final void windowClosed(WindowEvent e) {
	}

	public final void windowIconified(WindowEvent e) {
	}

	public final void windowOpened(WindowEvent e) {
	}

	public final void windowDeiconified(WindowEvent e) {
	}

	public final void windowActivated(WindowEvent e) {
	}

	public final void windowDeactivated(WindowEvent e) {
	}

	/**
	 * Closing the window is treated like Cancel: the dialog is disposed and the client quits.
	 */
	public final void windowClosing(WindowEvent e) {
		closeDialog(true);
	}

	/**
	 * null gives "" and a String is returned as is. Any other item is cast to InetAddress and
	 * shown as its numeric address text, so the combo must hold only these two types.
	 */
	private final String toServerString(Object obj) {
		if (obj == null)
			return "";
		if (obj instanceof String)
			return (String) obj;
		return ((InetAddress) obj).getHostAddress();
	}

	/**
	 * Detaches this dialog from its buttons and window, so no event reaches it after closeDialog.
	 */
	private final void removeListeners() {
		cancelButton.removeActionListener(this);
		okButton.removeActionListener(this);
		helpButton.removeActionListener(this);
		removeWindowListener(this);
	}

	/**
	 * The login runs on a separate thread named iIM-Connect-0, so network waits do not block the
	 * Swing event thread. The dialog is passed to ConnectTask twice. Only a failure to create or
	 * start the thread is caught here.
	 */
	public final void startConnect() {
		try {
			Thread connectThread = new Thread(new ConnectTask(this, this), "iIM-Connect-0");
			connectThread.start();
		} catch (Exception e) {
			System.out.print("LoginDialog.ok(): Exception thrown at connect phase: " + e);
		}
	}

	/**
	 * Connects to the server in the dialog and logs in with its user and password, over SSL
	 * when ClientState.useSsl is set (the server's certificate must be one the JVM trusts).
	 * On success the connection and what the login returned are the client's
	 * (AppConfig.session, AppConfig.environment), the logon is remembered (ClientEnv and the
	 * local logon.properties: user, server, autologon, and the password with auto-logon) and
	 * null is returned; otherwise the connection is closed and the error text is returned.
	 */
	public final String connect() {
		// Reads the current field values at the moment connect runs.
		String server = getServerName();
		String user = getUserName();
		String password = getPassword();
		Properties p = new Properties();
		p.put(ConnectionFactory.NMS, server);
		p.put(ConnectionFactory.USER, user);
		p.put(ConnectionFactory.PASS, password);
		// The login type is stored as text because the connection settings are passed as
		// Properties.
		p.put(ConnectionFactory.LOGINTYPE, String.valueOf(ConnectionFactory.LOGINTYPE_PRIMARY));
		ConnectionFactory cf = null;
		Config config;
		try {
			// The SSL choice comes from ClientState.useSsl, not from useSslBox directly.
			if (ClientState.useSsl) {
				// A HostPort is built from the server text with 9909 passed alongside. The SSL
				// socket is opened through the JVM's default SSLSocketFactory to the resulting
				// host and port and handed to the factory, so the factory does not open the socket
				// itself.
				HostPort hp = new HostPort(server, 9909);
				SSLConnectionFactory scf = new SSLConnectionFactory(p);
				cf = scf;
				scf.connect(SSLSocketFactory.getDefault().createSocket(hp.getHostName(), hp.getPort()));
			} else {
				cf = new ConnectionFactory(p);
				cf.connect();
			}
			// login runs only after a successful connect; its Config is published below.
			config = cf.login();
		} catch (CollaborationException e) {
			cf.close();
			return e.getMessage();
		} catch (Exception e) {
			if (cf != null)
				cf.close();
			return e.toString();
		}
		// The shared client state is written only after login succeeds.
		AppConfig.session = cf;
		AppConfig.environment = config;
		ClientEnv.logonUser = user;
		ClientEnv.logonServer = server;
		ClientEnv.autoLogon = isAutoLogon();
		Properties logon = new Properties();
		logon.setProperty("user", user);
		logon.setProperty("server", server);
		logon.setProperty("autologon", String.valueOf(ClientEnv.autoLogon));
		// The password is stored only when auto-logon is chosen; otherwise the saved properties
		// hold just user, server and the flag.
		if (ClientEnv.autoLogon)
			logon.setProperty("password", password);
		PreferenceProperties.storeLogon(logon);
		return null;
	}

	/**
	 * Locks or unlocks every input and button at once; setFieldsEnabledOf calls it from outside
	 * the class.
	 */
	private final void setFieldsEnabled(boolean enabled) {
		userNameField.setEnabled(enabled);
		passwordField.setEnabled(enabled);
		if (autoLogonBox != null)
			autoLogonBox.setEnabled(enabled);
		if (useSslBox != null)
			useSslBox.setEnabled(enabled);
		okButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
		helpButton.setEnabled(enabled);
		serverBox.setEnabled(enabled);
	}

	/**
	 * Hides the dialog first, then detaches listeners, flushes the splash image and disposes the
	 * window. Cancel and window closing pass true, which also quits the client; passing false only
	 * closes the dialog.
	 */
	public final void closeDialog(boolean flag) {
		setVisible(false);
		removeListeners();
		IconLoader.flushIcon("/com/sun/im/desktop/brand/logon_splash.gif");
		dispose();
		if (flag)
			iIM.quit();
	}

	/**
	 * The source is compared by identity against the three buttons; any other source does nothing.
	 */
	public final void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();
		if (obj == cancelButton) {
			closeDialog(true);
			return;
		}
		if (obj == okButton) {
			startConnect();
			return;
		}
		if (obj == helpButton)
			HelpLauncher.showHelp("logon");
	}

	/**
	 * Static accessors that give other package classes the dialog's mode and its field locking.
	 */
	final static boolean isConnecting(LoginDialog dialog) {
		return dialog.connecting;
	}

	final static void setFieldsEnabledOf(LoginDialog dialog, final boolean enabled) {
		dialog.setFieldsEnabled(enabled);
	}
}
