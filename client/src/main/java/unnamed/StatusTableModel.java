package unnamed;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of a message's status window: one per recipient, the user's name
 * (MessageStatusWindow.getDisplayNames) and the status text at the same position
 * (MessageStatusWindow.getStatusTexts). refreshRow redraws a row whose status changed.
 */
final class StatusTableModel extends AbstractTableModel
{
    private final MessageStatusWindow owner;

    /** The second argument is not used. */
    StatusTableModel(MessageStatusWindow owner, Object unused)
    {
        this.owner = owner;
    }

    public final int getRowCount()
    {
        // The row count follows the names vector. The status texts array must be at least as long,
        // or column 1 throws for the last rows.
        return MessageStatusWindow.getDisplayNames(owner).size();
    }

    public final int getColumnCount()
    {
        return 2;
    }

    public final Object getValueAt(int row, int column)
    {
        if (column == 0)
            return MessageStatusWindow.getDisplayNames(owner).elementAt(row);
        // Every column other than 0 shows the status text.
        return MessageStatusWindow.getStatusTexts(owner)[row];
    }

    final void refreshRow(int row)
    {
        // Only notifies the table; the text must already be stored.
        fireTableRowsUpdated(row, row);
    }
}
