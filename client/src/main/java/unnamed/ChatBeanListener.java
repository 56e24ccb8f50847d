package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Connects a ChatBean to console output, tagged with the host's current user.
 */
class ChatBeanListener implements ActionListener, SettingsListener {

	private final GoogleProvider host;
	ChatBean sampleBean;

    public ChatBeanListener(GoogleProvider arHost, ChatBean arSampleBean) {

        host = arHost;
        sampleBean = arSampleBean;

        // register for notifications from sampleBean
        sampleBean.addListener(this);
    }

    public void actionPerformed(ActionEvent e) {

        System.out.println("### SampleBean invoked for " + host.appContext.getCurrentUser());

        try {
            // Every action sends the same fixed HTML text; send failures are only printed.
            sampleBean.sendMessage("Everyone search <a href=\"http://www.google.com\">Google</a> !");
        } catch (ChatException ex) {
            ex.printStackTrace();
        }
    }

    // called by sampleBean with text written by one of its peers
    public void notifyStringValue(String preferenceName, String preferenceValue) {

        System.out.println("### " + host.appContext.getDisplayName(preferenceName) + " writes: " +
            preferenceValue);
    }

    // called by sampleBean when one of its peers joins or leaves
    public void notifyBooleanValue(String booleanName, boolean value) {

        if (value == true) {
            System.out.println("### " + host.appContext.getDisplayName(booleanName) + " has joined.");
        } else {
            System.out.println("### " + host.appContext.getDisplayName(booleanName) + " has left.");
        }
    }
}
