/*
 * Shows the user's presence on one GridBagLayout row: a status button, followed by an archive icon
 * and a lock icon that are added only when the archive property or the secure settings call for
 * them. The set*Status methods send the status code, message and icon path to iIM and then update
 * the button's icon, text and tooltip, while setDisconnectedStatus and setStatusText change only
 * the button. A left-button release or an action on the button opens the status menu through the
 * Communicator, unless AppConfig.statusMenuEnabled is false. Each anchor switches between WEST and
 * EAST according to ComponentUtil.isLeftToRight.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Panel with the presence status button and the archive and
 * secure connection indicators.
 */

public class PresenceStatusPanel extends OrientationAwarePanel
    implements MouseListener, ActionListener {
    /**
     * Both mouseReleased and actionPerformed ask this object to show the status menu.
     */
    Communicator popupHandler;
    private JButton statusButton;
    private JLabel secureLabel;
    private JLabel archiveLabel;
    public JSeparator separator;
    private Point pressPoint=null;
    private Point lastPoint=null;
   
    /**
     * Shared by all instances and loaded once, when the class loads; it supplies the button's
     * starting text and the tooltips.
     */
    static SafeResourceBundle resources = new SafeResourceBundle(
                        "com.meltatra.im.client.swing." + "communicator." + "communicator");

    public PresenceStatusPanel(Communicator popupHandler) {
        this.popupHandler = popupHandler;
        // buildLayout creates statusButton, which every status setter uses, so it runs in the
        // constructor before any setter can be called.
        buildLayout();

        // The panel registers itself too, but the mouse handlers act only when the source is
        // statusButton, so events on the panel itself change nothing.
        this.addMouseListener(this);

    }

    private final void buildLayout() {

	 separator = new JSeparator();
        setLayout(new GridBagLayout());

        statusButton = new JButton();
        // A hidden button is still created and added, so the status setters keep working on a
        // button the user cannot see.
        if (AppConfig.showStatusButton == false) {
            statusButton.setEnabled(false);
            statusButton.setVisible(false);
        }
        statusButton.setBorderPainted(false);
        statusButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        statusButton.setOpaque(false);
        // The button starts with the online icon and the bundle's default text until a status
        // setter runs.
        this.setStatusIcon("/com/sun/im/desktop/presenceicons/Online_24.gif");
        statusButton.setText(resources.getString("btnStatus_text"));

        if (ComponentUtil.isLeftToRight()) {
        // Weights of 1.0 give the button's cell all the spare space, which pushes the icons after
        // it to the far edge; WEST keeps the button at the leading edge in left-to-right layouts.
        this.add(statusButton,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 4, 0, 4),
                                       0, 0));
        } else {
        // For right-to-left layouts the button uses the same cell, anchored EAST so that it stays
        // at the leading edge.
        this.add(statusButton,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                                       GridBagConstraints.EAST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 4, 0, 4),
                                       0, 0));

        }


        String archive = AppState.getProperty("net.archive.enabled");
        // The icon is added only when the property exists and StringUtility.getBoolean reads it as
        // true; a missing property means no archive icon.
        if (archive != null && StringUtility.getBoolean(archive)) {
            archiveLabel = new JLabel();
            archiveLabel.setIcon(IconLoader.loadIcon(
                "/com/meltatra/im/client/images/Archive_16.gif", this));
            archiveLabel.setToolTipText(resources.getString(
		    "iconArchive_toolTipText"));
            
            if (ComponentUtil.isLeftToRight()) {
            // RELATIVE puts the label in the next column on row 1, after the last component added
            // there.
            this.add(archiveLabel,
                new GridBagConstraints(GridBagConstraints.RELATIVE,
                                       1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.EAST,
                                       GridBagConstraints.NONE,
                                       new Insets( 0, 4, 0, 4 ),
                                       0, 0));
            } else {
            this.add(archiveLabel,
                new GridBagConstraints(GridBagConstraints.RELATIVE,
                                       1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets( 0, 4, 0, 4 ),
                                       0, 0));

            }
        }
        // Secured indicator
        if (AppConfig.secureMode ||
            AppConfig.sslSettings != null) {
            // Either secure mode or any SSL settings is enough to show the lock icon.
            secureLabel = new JLabel();
            secureLabel.setIcon(IconLoader.loadIcon(
                "/com/meltatra/im/client/images/lock.gif", this));
            secureLabel.setToolTipText(resources.getString("Secure_tool_tip"));
            
            if (ComponentUtil.isLeftToRight()) {
	    	// Because it is added after the archive label with RELATIVE, the lock takes the column
	    	// after that label, or the column after the button when there is no archive label.
	    	this.add( secureLabel,
                	new GridBagConstraints(GridBagConstraints.RELATIVE,
                                       1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.EAST,
                                       GridBagConstraints.NONE,
                                       new Insets( 0, 4, 0, 4 ),
                                       0, 0));
            } else {
	    	this.add( secureLabel,
                	new GridBagConstraints(GridBagConstraints.RELATIVE,
                                       1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets( 0, 4, 0, 4 ),
                                       0, 0));

            }
        }

        // event listeners
        statusButton.addMouseListener(this);
        // The button also reports actions to this panel, so a single left click can reach both
        // mouseReleased and actionPerformed, and each of them calls showStatusMenu.
        statusButton.addActionListener(this);
    }


   /**
    * Code, message and icon path are passed to iIM before the button is updated. Code 4 skips
    * setLastNonIdleStatus, as setExtendedAwayStatus does.
    */
   public final void setStatusWithMessage(
        String onlineMessage, int statusCode, String iconPath) {
        iIM.setStatusCode(statusCode);
        iIM.setStatusMessage(onlineMessage);
	   
	  // Example: code 4 with "Gone" leaves iIM's last non-idle status as it was, while any other
	  // code overwrites it with "Gone".
	  if(statusCode != 4)	
	    iIM.setLastNonIdleStatus(onlineMessage); 
	  iIM.setStatusIconPath(iconPath);

        this.setStatusIcon(iconPath);

        statusButton.setText(onlineMessage);
        statusButton.setToolTipText(onlineMessage);
    }

    /**
     * Only the button's text and tooltip change; iIM's stored code, message and icon path stay as
     * they were.
     */
    public final void setStatusText(String text) {
        statusButton.setText(text);
        statusButton.setToolTipText(text);
    } 



    /* set the status icon passing the iconpath 
     */
    private final void setStatusIcon( String iconPath ) {
        // set up the icon
        Icon rightIcon = IconLoader.loadIcon( iconPath, this );

        // set up the button
        statusButton.setIcon( rightIcon );
    }

    public final void setDisconnectedStatus(String disconnectMsg) {
	// Shows the offline icon but, unlike setOfflineStatus, sends nothing to iIM, so the stored
	// status code stays as it was.
	statusButton.setIcon(              
                  IconLoader.loadIcon(
                        "/com/sun/im/desktop/presenceicons/Offline_24.gif", this));
	setStatusText(disconnectMsg);
    }	    

    public final void setAwayStatus(
        String awayMessage) {

        // Code 3 with the away icon; unlike extended away, this also records the message as the
        // last non-idle status.
        iIM.setStatusCode(3);
        iIM.setStatusMessage(awayMessage);
        iIM.setLastNonIdleStatus(awayMessage);

        this.setStatusIcon("/com/sun/im/desktop/presenceicons/Away_24.gif");
        iIM.setStatusIconPath("/com/sun/im/desktop/presenceicons/Away_24.gif");

        statusButton.setText(awayMessage);
        statusButton.setToolTipText(awayMessage);
    }

    public final void setExtendedAwayStatus(
        String awayMessage) {

        // Code 4 skips setLastNonIdleStatus, matching setStatusWithMessage.
        iIM.setStatusCode(4);
        iIM.setStatusMessage(awayMessage);
        
        // Extended away reuses the away icon of code 3, so the two can be told apart only by the
        // stored code and the text.
        this.setStatusIcon("/com/sun/im/desktop/presenceicons/Away_24.gif");
        iIM.setStatusIconPath("/com/sun/im/desktop/presenceicons/Away_24.gif");

        statusButton.setText(awayMessage);
        statusButton.setToolTipText(awayMessage);
    }


    public final void setOfflineStatus(
        String offlineMessage) {

        // Code 2; the offline message still becomes the last non-idle status.
        iIM.setStatusCode(2);
        iIM.setStatusMessage(offlineMessage);
     	iIM.setLastNonIdleStatus(offlineMessage);

        this.setStatusIcon("/com/sun/im/desktop/presenceicons/Offline_24.gif");
        iIM.setStatusIconPath("/com/sun/im/desktop/presenceicons/Offline_24.gif");

        statusButton.setText(offlineMessage);
        statusButton.setToolTipText(offlineMessage);
    }


    public final void setOnlineStatus(
        String onLineMessage) {

        // Code 1 here; the fixed setters in this class send codes 1 through 4, and
        // setStatusWithMessage sends whatever code it is given.
        iIM.setStatusCode(1);
        iIM.setStatusMessage(onLineMessage);
	  iIM.setLastNonIdleStatus(onLineMessage);
	       AppConfig.logDebug(
				"SETCURRENTSTATUSON called with" +" msg: "+onLineMessage);

        this.setStatusIcon("/com/sun/im/desktop/presenceicons/Online_24.gif");
        iIM.setStatusIconPath("/com/sun/im/desktop/presenceicons/Online_24.gif");

        statusButton.setText(onLineMessage);
        statusButton.setToolTipText(onLineMessage);
    }


    //////////////////////// MouseListener//////////////////////////////////
    public final void mouseClicked(MouseEvent e) {     
    }

    public final void mousePressed( MouseEvent e ){
     }


    

    /* handle mouseup to pop up the status menu
     */
    public final void mouseReleased(MouseEvent e) {
	Object source = e.getSource();
	
	// The flag is read on every release, so changing AppConfig.statusMenuEnabled takes effect
	// without rebuilding the panel.
	if (AppConfig.statusMenuEnabled == false) {
		return;
	}
	
        if (source == statusButton) {
	  // Only the left button opens the menu, at the release point, which e.getPoint gives in the
	  // button's coordinates because the button is the source.
	  if (SwingUtilities.isLeftMouseButton(e)) {
            // Clears the blue hover color set in mouseEntered, since the menu opens while the
            // pointer is still over the button.
            statusButton.setForeground( Color.black );
            popupHandler.showStatusMenu( e.getPoint() );
          }
        }
    }

    public final void mouseEntered(MouseEvent e) {
        if (e.getSource() == statusButton) {
            // A blue foreground marks the hover; mouseExited and mouseReleased set it back to
            // black.
            statusButton.setForeground(Color.blue);
        }
    }

    public final void mouseExited(MouseEvent e) {
        if (e.getSource() == statusButton) {
            statusButton.setForeground(Color.black);
            repaint();
        }
    }

    /**
     * Only the two mouse listener registrations are removed; the button's ActionListener
     * registration is left in place.
     */
    public final void removeListeners() {
        this.removeMouseListener(this);
        statusButton.removeMouseListener(this);
    }

    ///////////////////////////////////////////////////////////////////////
    public final void actionPerformed(ActionEvent e) {
	if (AppConfig.statusMenuEnabled == false)
		return;
        
        // The wait cursor is set before the source check and the default cursor is restored after
        // it, so a source other than the button still goes through both cursor changes.
        this.setCursor( Cursor.getPredefinedCursor(
					  Cursor.WAIT_CURSOR) );
        if (e.getSource() == statusButton) {
	  // An action event carries no mouse position, so the menu is placed at a fixed (8, 8) point.
	  popupHandler.showStatusMenu( new Point( 8, 8 ) );
        }
        this.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );

    }


  public final void paint( Graphics g ) {
    super.paint( g );
  }

}
