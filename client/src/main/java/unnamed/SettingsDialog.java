package unnamed;

import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerPreferencesPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The settings window of a user: a tab for each settings panel (contact list, chat, sounds,
 * access, news) and for each bean with a preferences panel, the system information label (a
 * double click shows the system properties) and OK, Apply and Cancel. The panels show the
 * settings in force for the logged-in user.
 * Apply puts the panels' values into them, saves the access list and sends the settings to
 * the server (SaveUserPropertiesTask on the task queue); OK applies and closes. While the
 * window is open the settings are locked (isLocked): the client shows that window again
 * instead of another.
 */
public class SettingsDialog extends JFrame implements ActionListener
{
    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.settings.settings");

    /**
     * Holds the last dialog constructed and is never cleared. isLocked depends on the dialog no
     * longer being displayable once it is disposed.
     */
    private static SettingsDialog open = null;

    JLabel systemInfoLabel = new JLabel(bundle.getString("System_Information"));
    JTabbedPane tabs = new JTabbedPane();
    ButtonBar buttonBar = new ButtonBar(this, ButtonBar.FLAG_APPLY | ButtonBar.FLAG_OK | ButtonBar.FLAG_CANCEL);
    CommunicatorSettingsPanel communicatorPanel = new CommunicatorSettingsPanel();
    ChatSettingsPanel chatPanel = new ChatSettingsPanel();
    SoundOptionsPanel soundPanel = new SoundOptionsPanel();
    AccessSettingsPanel accessPanel = new AccessSettingsPanel(this);
    TopicSettingsPanel topicPanel = new TopicSettingsPanel();
    private SystemInfoMouseListener systemInfoListener = new SystemInfoMouseListener(this);
    private final iIMUser user;
    private Properties settings;

    public SettingsDialog(iIMUser user)
    {
        this.user = user;
        // A second dialog replaces the first here, so isLocked then checks only the newer one.
        open = this;
        setTitle(bundle.getString("SettingsDialog_title"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // the client opens it for the logged-in user only (ChatClient.showSettings)
        settings = AppState.getProperties();
        communicatorPanel.setValuesFrom(settings);
        chatPanel.load(settings);
        soundPanel.loadSettings(settings);
        accessPanel.fillUserAclList(user);
        topicPanel.loadSettings(settings);
        tabs.addTab(bundle.getString("Communicator"), communicatorPanel);
        tabs.addTab(bundle.getString("Chat"), chatPanel);
        tabs.addTab(bundle.getString("Sound"), soundPanel);
        tabs.addTab(bundle.getString("Access"), accessPanel);
        tabs.addTab(bundle.getString("News"), topicPanel);
        for (Iterator it = BeanRegistry.getFactories().iterator(); it.hasNext();)
        {
            MessengerBeanFactory factory = (MessengerBeanFactory) it.next();
            MessengerPreferencesPanel panel = factory.getPreferencesPanel();
            // a bean's tab is named in the bundle by the bean's class name
            if (panel != null)
                tabs.addTab(bundle.getString(factory.getClass().getName()), panel);
        }
        systemInfoLabel.setToolTipText(bundle.getString("System_Information_toolTipText"));
        systemInfoLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        systemInfoLabel.addMouseListener(systemInfoListener);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(systemInfoLabel, BorderLayout.WEST);
        bottom.add(buttonBar, BorderLayout.EAST);
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        pack();
        // The OK button is the default, so Enter applies and closes.
        buttonBar.setDefaultButtonType(ButtonBar.FLAG_OK);
    }

    /** Whether a settings window is open. */
    public static final boolean isLocked()
    {
        // After dispose isDisplayable is false, so a closed dialog no longer locks even though
        // open still refers to it. The window close box disposes the window directly without
        // running closeDialog.
        return open != null && open.isDisplayable();
    }

    public final void closeDialog()
    {
        topicPanel.detachListeners();
        accessPanel.removeListeners();
        systemInfoLabel.removeMouseListener(systemInfoListener);
        FrameRegistry.closeFrame(this, true, true);
    }

    public final void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        if (ButtonBar.APPLY_COMMAND.equals(command))
            apply();
        else if (ButtonBar.OK_COMMAND.equals(command))
        {
            // Apply runs before the close, so OK saves exactly what Apply would.
            apply();
            closeDialog();
        }
        else if (ButtonBar.CANCEL_COMMAND.equals(command))
            closeDialog();
    }

    private final void apply()
    {
        communicatorPanel.putProperties(settings);
        chatPanel.save(settings);
        soundPanel.saveSettings(settings);
        topicPanel.saveSettings(settings);
        // The access list is saved through the access panel itself, not through settings.
        accessPanel.applyPrincipals();
        accessPanel.saveUserAclList(user);
        // The save is queued, not done here, so apply returns before the settings reach the
        // server.
        AppConfig.taskQueue.addRunnable(new SaveUserPropertiesTask(user, settings, false));
    }
}
