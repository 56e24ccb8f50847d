package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A message dialog with up to three buttons. Title, labels, location, result and callback are all
 * kept on the owning MessageBox.
 */
class MessageBoxDialog extends JDialog implements ActionListener
{

  /**
   * the content of the message box; the text goes here
   */
  JScrollPane          scrollPane;
  JTextArea           textArea;


  /**
   * a panel in which to place the buttons
   */
  JPanel messagePanel;
  JPanel buttonPanel;

  /**
   * the buttons
   */
  JButton yesButton;
  JButton noButton;
  JButton cancelButton;

	private final MessageBox owner;
  /**
   * constructor
   * @param parent owning Frame
   **/
  public MessageBoxDialog(MessageBox _owner, Frame parent)
  {
    super(parent);
    owner = _owner;
    // step one, build the UI;
    // the text area goes in a scroll pane
    scrollPane = new JScrollPane();
    textArea = new JTextArea();
    messagePanel = new JPanel();

    // next, the buttons
    buttonPanel = new JPanel();
    yesButton = new JButton();
    noButton = new JButton();
    cancelButton = new JButton();

    // set the title
    setTitle(MessageBox.titleOf(owner));
    // Modality is set before the final setVisible(true), so for a modal box the constructor blocks
    // there until the dialog closes.
    setModal(MessageBox.isModalOf(owner));
    getContentPane().setLayout(new GridBagLayout());
    // The base size is 455x110. It grows to 455x200 when the message is longer than 50 characters.
    setSize(455, 110);
    setVisible(false);

    getContentPane().add(scrollPane,
			 new GridBagConstraints(0,0,1,1,1.0,1.5,
					    GridBagConstraints.CENTER,
					    GridBagConstraints.BOTH,
					    new Insets(5, 10, 0, 10),
					    0,25));

    // set up the text area and put it in the panel
    textArea.setEditable(false);
    textArea.setRows(3);
    textArea.setWrapStyleWord(true);
    textArea.setSelectionColor(Color.lightGray);
    // This is placeholder text; the owner's message replaces it before the dialog is shown.
    textArea.setText(MessageBox.bundle.getString("MessageBox_text_area"));
    textArea.setLineWrap(true);
    textArea.setOpaque(false);
    scrollPane.getViewport().add(textArea);
    textArea.setBounds(0,0,422,64);

    messagePanel.setLayout(new BorderLayout(0, 0));
    getContentPane().add(messagePanel,  new GridBagConstraints(0,0,1,1,1.0,1.0,
					       GridBagConstraints.CENTER,
					       GridBagConstraints.BOTH,
					       new Insets(6, 10, 0, 10),0,22));
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

    // A gridy of -1 is GridBagConstraints.RELATIVE, which places the buttons after the previous
    // row. With weighty 0, extra height goes to the rows above.
    getContentPane().add(buttonPanel, new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,1.0,0.0,
					     GridBagConstraints.CENTER,
					     GridBagConstraints.BOTH,
					     new Insets(0,0,0,0), 0,0));

    // These are default labels; setButtonLabels later replaces them or hides the button.
    yesButton.setText(MessageBox.bundle.getString("MessageBox_A"));
    FontUtils.applyButtonFont(yesButton);
    buttonPanel.add(yesButton);

    noButton.setText(MessageBox.bundle.getString("MessageBox_B"));
    FontUtils.applyButtonFont(noButton);
    buttonPanel.add(noButton);

    cancelButton.setText(MessageBox.bundle.getString("MessageBox_C"));
    FontUtils.applyButtonFont(cancelButton);
    buttonPanel.add(cancelButton);

    // The owner's message must not be null here.
    if (MessageBox.messageOf(owner).length() > 50)
    {
     setSize(455, 200);
    }

    yesButton.addActionListener(this);
    noButton.addActionListener(this);
    cancelButton.addActionListener(this);

    textArea.setText(MessageBox.messageOf(owner));
    // Labels are applied before the dialog is shown, so hidden buttons never appear.
    setButtonLabels(MessageBox.yesLabelOf(owner), MessageBox.noLabelOf(owner), MessageBox.cancelLabelOf(owner));

    // all set go show ourselves
    setVisible(true);
  }


  /**
   * private method setButtonLabels - sets the
   * label for each of the three buttons
   */
  private final void setButtonLabels(String a, String b, String c)
  {
    // set up button A

    if( (a != null) && !a.equals("") )
      yesButton.setText(a);
    else
      yesButton.setVisible(false);

    // A null or empty label hides its button instead of showing a blank one.
    if( (b != null) && !b.equals("") )
      noButton.setText(b);
    else
      noButton.setVisible(false);

    if( (c != null) && !c.equals("") )
      cancelButton.setText(c);
    else
      cancelButton.setVisible(false);
  }


  /**
   * method close - unregister for events
   */
  public final void close()
  {
      setVisible(false);
    //get rid of us
    yesButton.removeActionListener(this);
    noButton.removeActionListener(this);
    cancelButton.removeActionListener(this);
    // dispose of the dialog
    dispose();
    // Closing also hides and disposes the owner's frame.
    MessageBox.frameOf(owner).setVisible(false);
    MessageBox.frameOf(owner).dispose();
  }


    /**
     * method setVisible - positions the dialog box before showing it
     */
    public final void setVisible(boolean flag) {
    	if (flag) {
    	    // The position is taken from the owner on every show, so a moved owner location
    	    // applies the next time the dialog appears.
    	    setLocation(MessageBox.locationOf(owner));    	    
    	}
    	super.setVisible(flag);
    }


  /**
   * method: getResult
   */
  public final int getResult()
  {
    return MessageBox.resultOf(owner);
  }


  /**
   * method actionPerformed - records the chosen button and closes
   * the dialog when appropriate
   */
  public final void actionPerformed(ActionEvent e)
  {
      Object o = e.getSource();

      // Result codes are 0 for yes, 1 for no and 2 for cancel. Any other source leaves the result
      // unchanged.
      if(o == yesButton)
	  MessageBox.setResult(owner, 0);
      else
	  if(o == noButton)
	      MessageBox.setResult(owner, 1);
	  else
	      if(o == cancelButton)
		  MessageBox.setResult(owner, 2);

      // A non-modal box with a callback closes only when the callback returns true. Modal boxes,
      // and boxes without a callback, always close.
      if( (!MessageBox.isModalOf(owner)) && (MessageBox.callbackOf(owner) != null) )
      {
	  if( MessageBox.callbackOf(owner).resultChosen(MessageBox.resultOf(owner)) )
	      close();
      }
      else
      {
	  close();
      }

  } // actionPerformed

}
