package unnamed;

/**
 * Popup menu of an alert window.
 */
class MessagePopupMenu extends PopupMenu
{
}
