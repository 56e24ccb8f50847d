package unnamed;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.TableCellEditor;

public class NumberSpinner extends JComponent implements ActionListener {
  JPanel buttonPanel = new JPanel();
  JTextField textField = new JTextField( 5 );

  NumberSpinnerEditor editor; // used for SpinnerEditors

  protected int max     = 100; // maximum allowed value for spinner
  protected int value   = 0;   // spinner minimum and default value
  protected int step    = 1;
  
  private BasicArrowButton upButton;
  private BasicArrowButton downButton;
  
  public NumberSpinner() {
 
    // Starts with max 0 and step 0, which override the field defaults of 100 and 1. Call setMax
    // and setStep before the arrows can move the value.
    setMax( 0 );
    setStep( 0);
    setSize( 0, 0 );

    textField.setDocument(new NumericDocument(this));
    
    // set the layout manager to border so the buttons anchor 
    // to the east of the panel   
    setLayout( new BorderLayout( 0, 0 ) );

    buttonPanel.setLayout( new GridLayout( 2, 1, 0, 0 ) );

    add( "East", buttonPanel ); 
    add( "Center", textField );

    upButton = new BasicArrowButton(BasicArrowButton.NORTH);
    upButton.addActionListener(this);
    buttonPanel.add(upButton);

    downButton = new BasicArrowButton(BasicArrowButton.SOUTH);
    downButton.addActionListener(this);
    buttonPanel.add(downButton);
  }   // end NumberSpinner()

  /**
   * Created on first use, after which the same editor is returned each time.
   */
  public final TableCellEditor getEditor() {
    if (editor == null)
      editor = new NumberSpinnerEditor( this );
    return editor;
  }

  /**
   * setMax    * 
   * @param  amax maximum amount allowed
   */
  public final void setMax( int amax ) {
    max = amax;
  }   // end setMax

  /**
   * getMax
   * 
   * @return maximum spinner value allowed
   */
  public final int getMax() {
    return max;
  }   // end getMax

  /**
   * setValue
   * 
   * @param  aval  value of numberspinner
   */
  public final void setValue( int aval ) {
    value = aval;
  }   // end setValue

  /**
   * getValue
   * 
   * @return value of numberspinner
   */
  public final int getValue() {
    return value;
  }  // end getValue

  public final void setStep( int astep ) {
    step = astep;
  }
  
  public final int getStep() {
    return step;
  }
  public final int getTextValue() {
    System.out.println("getting spinner value "+ textField.getText());
    // Throws NumberFormatException if the text is empty or not numeric.
    return Integer.parseInt( textField.getText() );
  } // end getTextValue

  /**
   * setTextValue
   * 
   * @param  aval value to set spinnertextfield to 
   */
  public final void setTextValue( int aval ) {
    textField.setText( Integer.toString( aval ) );
  }   // end setTextValue

  /**
   * actionPerformed
   * 
   * @param  ae
   */
  public final void actionPerformed( ActionEvent ae ) {
    int value ;
    value = this.value;
    BasicArrowButton bar = (BasicArrowButton)ae.getSource();
    String s = textField.getText();
    s.trim();
    // Empty text falls back to the value field as the starting point.
    if (s.length() != 0) {
    	value = Integer.parseInt(s);
    }
    
    if (bar == upButton) value+= this.step;
    else value-= this.step;
    // A result outside value..max is dropped. For example, with value 0, max 10, step 5 and text
    // 10, pressing up gives 15 and nothing changes. Only the text is updated, never the value
    // field.
    if (value < this.value || value > max) return;
    textField.setText( Integer.toString( value ) );
  }   // end actionPerformed

  /**
   * main
   * 
   * @param args parameters
   */
  public static final void main( String [] args ) {
    // Opens a test frame for trying out the spinner.
    new SpinnerTestFrame().show();
  }   // end main

}   // end NumberSpinner
