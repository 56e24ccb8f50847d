package unnamed;

import javax.swing.JMenuItem;

/**
 * An entry of the compose panel's emoticon menu: its menu item and the shortcut it types.
 */
class EmoticonItem
{
    JMenuItem menuItem;
    String shortcut;

    /**
     * Neither argument is kept; menuItem and shortcut stay null until set.
     */
    EmoticonItem(RoomEditorPanel owner, Object unused)
    {
    }
}
