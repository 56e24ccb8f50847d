package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

/** *This is a utility class for the dialogs to use.
 * This is a convenience class that lays out the standard dialog action button:
 * OK, Cancel, Apply, and Help
 * Which is valid in a dialog depends on the dialogs requirements.
 */
public class ButtonBar extends JPanel {

    // Button types used when relabelling a button
    public static final int TYPE_OK            = 1;
    /**
     * The TYPE_* values are read only by configureButton. A value outside 1 to 6 leaves the
     * button's text and mnemonic as they were.
     */
    public static final int TYPE_SEND          = 2;
    public static final int TYPE_ADD_CONTACTS  = 3;
    /** Close button type */
    public static final int TYPE_CLOSE         = 4;
    public static final int TYPE_APPLY_CHANGES = 5;
    /** Add rooms button type */
    public static final int TYPE_ADD_ROOMS     = 6;

    /**
     * Each button gets one of these as its action command, so a single shared listener can tell
     * the buttons apart by command string.
     */
    public static final String APPLY_COMMAND = "apply";
    public static final String OK_COMMAND = "ok";
    public static final String CANCEL_COMMAND = "cancel";
    public static final String HELP_COMMAND = "help";

    // Constants for setting up valid buttons in the mask
    public static final int FLAG_APPLY 	 = 0x08;
    public static final int FLAG_OK 	 = 0x04;
    public static final int FLAG_CANCEL = 0x02;
    public static final int FLAG_HELP	 = 0x01;
    /**
     * Each flag is a separate bit, so flags combine with OR. For example, FLAG_OK | FLAG_CANCEL is
     * 0x06, and FLAG_ALL is 0x0F.
     */
    public static final int FLAG_ALL	 = (FLAG_APPLY | FLAG_OK | FLAG_CANCEL | FLAG_HELP);

    // localization strings bundle
    private static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.swing.swing");

    private ActionListener listener = null;
    /**
     * This default is 0x07 (OK, Cancel, Help). Every constructor overwrites it before buildLayout
     * reads it.
     */
    private int buttonMask = ButtonBar.FLAG_OK | ButtonBar.FLAG_CANCEL | ButtonBar.FLAG_HELP;
    JPanel buttonPanel = null;

	/**
	 * All buttons are created here, even those the mask leaves out, so the setters below never see
	 * null. Left-out buttons are just never added to the panel.
	 */
	JButton applyButton = new JButton();

    JButton okButton = new JButton();
    JButton cancelButton = new JButton();
    /**
     * sendButton is never added by buildLayout. A Send label is applied to another button through
     * TYPE_SEND.
     */
    JButton sendButton = new JButton();
    JButton helpButton = new JButton();

    //
    // Constructor(s)
    //

  /**
   * Create a ButtonBar which contains the buttons as listed in the mask
   */
  public ButtonBar(ActionListener listener, int buttonMask)
  {
    // cache the parameters
      this.listener = listener;
      // The mask must be stored before buildLayout runs, because buildLayout reads it to decide
      // which buttons to add.
      this.buttonMask = buttonMask;

    // build the layout
    buildLayout();
  }

  /**
   * Create a ButtonBar which contains the default set of buttons: OK, Cancel, and Help
   */
  public ButtonBar(ActionListener listener) {
    this(listener, ButtonBar.FLAG_OK | ButtonBar.FLAG_CANCEL | ButtonBar.FLAG_HELP);
  }


    //
    // Private method(s)
    //

    /**
     * Helper method used to add a button to the button panel
     * @param button    Reference to the JButton
     * @param textStr   Name in the resource bundle for the button text
     * @param mnemStr   Name in the resource bundle for the button mnemonic
     * @param action    Action string to associate with the button.
     */
    private final void addButton(JButton button, String textStr,
        String mnemStr, String action) {

        // Button text and mnemonic are looked up by these keys in the shared bundle.
        ComponentFactory.configureButton(button,
            bundle, textStr, mnemStr, null, null);
        button.setActionCommand(action);

        // add the button to the panel
        buttonPanel.add(button);

        // set the action listener
        button.addActionListener(listener);
    }

  /**
   * Dialog layout method
   */
  private final void buildLayout() {
    // set the layout manager we're going to use
    setLayout(new FlowLayout(FlowLayout.TRAILING, 5, 8));
    // Add button panel
    buttonPanel = new JPanel();
    // The inner panel and the outer bar both use trailing alignment with 5 px horizontal and 8 px
    // vertical gaps. This keeps the buttons at the trailing edge.
    FlowLayout flowLayout = new FlowLayout(FlowLayout.TRAILING, 5, 8);
    buttonPanel.setLayout(flowLayout);
    // Add the various buttons
    if ((buttonMask & ButtonBar.FLAG_APPLY) == ButtonBar.FLAG_APPLY) {
      // The order of these checks fixes the on-screen order: Apply, OK, Cancel, Help.
      this.addButton(applyButton, "DialogButtonsPanel_btnApply_text",
		     "DialogButtonsPanel_btnApply_text_M", ButtonBar.APPLY_COMMAND);
    }
    if ((buttonMask & ButtonBar.FLAG_OK) == ButtonBar.FLAG_OK) {
      this.addButton(okButton, "DialogButtonsPanel_btnOk_text",
		     "DialogButtonsPanel_btnOk_text_M", ButtonBar.OK_COMMAND);
    }
    if ((buttonMask & ButtonBar.FLAG_CANCEL) == ButtonBar.FLAG_CANCEL) {
      this.addButton(cancelButton, "DialogButtonsPanel_btnCancel_text",
		     "DialogButtonsPanel_btnCancel_text_M", ButtonBar.CANCEL_COMMAND);
    }
    if ((buttonMask & ButtonBar.FLAG_HELP) == ButtonBar.FLAG_HELP) {
      this.addButton(helpButton, "DialogButtonsPanel_btnHelp_text",
		     "DialogButtonsPanel_btnHelp_text_M", ButtonBar.HELP_COMMAND);
    }
    // tell the dialog to use this panel
    this.add(buttonPanel);
  }



    //
    // Public method(s)
    //

  /**
   * Method: setDefaultButtonType

   * @param type
   * Which button will be the default button to press, must be one of the FLAG_* constants
   */
    public final void setDefaultButtonType(int type) {
	// This takes FLAG_* values, not TYPE_*, and any other value is ignored. Call it only once the
	// bar is inside a window, since getRootPane() returns null before that.
	switch (type) {
	case ButtonBar.FLAG_OK:
	    getRootPane().setDefaultButton(okButton);
	    break;

	case ButtonBar.FLAG_CANCEL:
	    getRootPane().setDefaultButton(cancelButton);
	    break;

	case ButtonBar.FLAG_HELP:
	    getRootPane().setDefaultButton(helpButton);
	    break;

	case ButtonBar.FLAG_APPLY:
	    getRootPane().setDefaultButton(applyButton);
	    break;
	}
    }

	/**
	 * is the Apply button enabled?
	 */
	public final boolean isApplyEnabled() {
		// applyButton is assigned at construction, so this reports the button's own state even
		// when Apply is not in the mask.
		if (applyButton == null) {
			return false;
		}
		return applyButton.isEnabled();
    }


    public final void setApplyEnabled(boolean flag) {
		if (applyButton == null) {
			return;
		}

		applyButton.setEnabled(flag);
    }


	/**
     * Set one of the Apply button types
     * @param type  One of the TYPE_* constants
     */
    public final void setApplyButtonType(int type) {
		// This only relabels the button. The action command stays the same, so listeners still
		// receive APPLY_COMMAND.
		configureButton(applyButton, type);
    }

    /**
     * Set one of the Ok button types
     * @param type  One of the TYPE_* constants
     */
    public final void setOkButtonType(int type) {
		configureButton(okButton, type);
    }

    /**
     * Set one of the Cancel button types
     * @param type  One of the TYPE_* constants
     */
    public final void setCancelButtonType(int type) {
		configureButton(cancelButton, type);
    }


	/**
	 private method to help set button types; used by above methods
	 * @param button reference to an AbstractButton
	 * @param type  One of TYPE_OK, TYPE_ADD_CONTACTS, etc.
	 */
    private final void configureButton(AbstractButton button, int type) {
		// Each case reads a text key and a matching "_M" key whose first character becomes the
		// mnemonic. An empty mnemonic string throws StringIndexOutOfBoundsException.
		switch(type) {
			case TYPE_OK:
				button.setText(bundle.getString("DialogButtonsPanel_btnOk_text"));
				button.setMnemonic(
					bundle.getString("DialogButtonsPanel_btnOk_text_M").charAt(0));
				break;

			case TYPE_SEND:
				button.setText(bundle.getString("DialogButtonsPanel_btnSend_text"));
				button.setMnemonic(
					bundle.getString("DialogButtonsPanel_btnSend_text_M").charAt(0));
				break;

			case TYPE_ADD_CONTACTS:
				button.setText(bundle.getString("DialogButtonsPanel_btnAddContacts_text"));
				button.setMnemonic(
					bundle.getString("DialogButtonsPanel_btnAddContacts_text_M").charAt(0));
				break;

			case TYPE_ADD_ROOMS:
				button.setText(bundle.getString("DialogButtonsPanel_add_rooms"));
				button.setMnemonic(
					bundle.getString("DialogButtonsPanel_add_rooms_M").charAt(0));
				break;

			case TYPE_CLOSE:
				button.setText(bundle.getString("DialogButtonsPanel_btnClose_text"));
				button.setMnemonic(
					bundle.getString("DialogButtonsPanel_btnClose_text_M").charAt(0));
				break;

			case TYPE_APPLY_CHANGES:
				button.setText(bundle.getString("DialogButtonsPanel_apply_changes"));
				button.setMnemonic(
					bundle.getString("DialogButtonsPanel_apply_changes_M").charAt(0));
				break;
		}
    }


}
