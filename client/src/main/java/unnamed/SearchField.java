package unnamed;

import javax.swing.JTextField;

/**
 * Text field for a user name or a search string.
 */
public class SearchField extends JTextField
{
}
