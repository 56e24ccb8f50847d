package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The "insert-break" action of the compose editor: puts a line break at the caret.
 */
class InsertBreakAction extends AbstractAction
{
    private final ChatEditor owner;

    InsertBreakAction(ChatEditor owner)
    {
        super("insert-break");
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e)
    {
        // Any selected text is replaced by the break; without a selection it is simply inserted.
        owner.getEditor().replaceSelection("\n");
    }
}
