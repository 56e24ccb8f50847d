/*
 * The table loads the cell's Number into the one spinner this editor was given, then reads the
 * spinner's text back as an Integer when editing stops.
 */
package unnamed;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a table cell's number with a NumberSpinner.
 */
class NumberSpinnerEditor extends AbstractCellEditor implements TableCellEditor
{
    private final NumberSpinner spinner;

    NumberSpinnerEditor(NumberSpinner spinner)
    {
        this.spinner = spinner;
    }

    public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        // intValue drops any fraction, so 2.7 shows as 2.
        spinner.setTextValue(((Number) value).intValue());
        return spinner;
    }

    public final Object getCellEditorValue()
    {
        return new Integer(spinner.getTextValue());
    }
}
