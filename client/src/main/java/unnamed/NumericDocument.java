package unnamed;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text of a number spinner: an insert that is not all digits is refused with a beep.
 */
class NumericDocument extends PlainDocument
{
    private final NumberSpinner owner;

    NumericDocument(NumberSpinner owner)
    {
        this.owner = owner;
    }

    public final void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException
    {
        // A null insert is ignored without a beep.
        if (text == null)
            return;
        for (int i = 0; i < text.length(); i++) {
            // One non-digit refuses the whole insert, so pasting "12a" inserts nothing. A minus
            // sign or decimal point is refused too.
            if (!Character.isDigit(text.charAt(i))) {
                owner.getToolkit().beep();
                return;
            }
        }
        super.insertString(offset, text, attributes);
    }
}
