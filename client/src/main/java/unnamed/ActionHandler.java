package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;

/**
 * Dispatches the compose panel's toolbar (style buttons, font size and colour boxes, emoticon
 * and attach buttons) and its emoticon menu items, matched by identity.
 */
class ActionHandler implements ActionListener
{
    private final RoomEditorPanel owner;

    ActionHandler(RoomEditorPanel owner)
    {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e)
    {
        // Sources are matched by identity, so each branch serves exactly one component; anything
        // unmatched is looked up among the emoticon menu items.
        Object source = e.getSource();
        if (source == owner.boldButton)
            owner.restoreFocusOnStyle(e);
        else if (source == owner.italicButton)
            owner.restoreFocusOnItalic(e);
        else if (source == owner.underlineButton)
            owner.restoreFocusOnUnderline(e);
        else if (source == owner.fontSizeBox)
        {
            // the editor's action of that size, e.g. "font-size-12"
            String name = "font-size-" + owner.fontSizeBox.getSelectedItem();
            Action a = (Action) RoomEditorPanel.actionMapOf(owner).get(name);
            a.actionPerformed(new ActionEvent(owner.fontSizeBox, ActionEvent.ACTION_PERFORMED, name));
            // Focus goes back to the editor so the user can keep typing after picking a size from
            // the box.
            RoomEditorPanel.editorOf(owner).requestDefaultFocus();
        }
        else if (source == owner.fontFaceBox)
            RoomEditorPanel.applyFontFaceOf(owner);
        else if (source == owner.emoticonButton)
            owner.onEmoticonAction(e);
        else if (source == owner.attachButton)
            owner.onAttachAction(e);
        else
        {
            // an emoticon: its shortcut is typed into the editor
            EmoticonItem[] items = RoomEditorPanel.emoticonItemsOf(owner);
            // A null item array means no emoticon menu exists yet; the event is then ignored.
            for (int i = 0; items != null && i < items.length; i++)
            {
                if (source == items[i].menuItem)
                {
                    RoomEditorPanel.editorOf(owner).insertText(items[i].shortcut);
                    // Stops at the first match, so the shortcut is inserted only once.
                    return;
                }
            }
        }
    }
}
