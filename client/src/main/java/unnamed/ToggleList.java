package unnamed;

import javax.swing.JList;

/**
 * A list of ToggleEntry items, shown by name.
 */
class ToggleList extends JList
{
}
