package unnamed;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a status table cell that holds a component (as ComponentCellEditor edits it) by
 * the component itself, in the row's selection colours; other values as text.
 */
final class StatusCellRenderer extends DefaultTableCellRenderer
{
    public final Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
    {
        // Null and any non-component value get the default text rendering.
        if (!(value instanceof JComponent))
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        JComponent component = (JComponent) value;
        // The returned component is the value itself, so its colours are set on every paint. It
        // gets no border or font from DefaultTableCellRenderer.
        component.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        component.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        return component;
    }
}
