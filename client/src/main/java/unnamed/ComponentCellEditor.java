/*
 * A cell editor for JTable and JTree whose cell values are themselves Swing components: the value
 * becomes both the editor component and the edited value. On a mouse press, shouldSelectCell sends
 * synthetic release and click events to the deepest child under the pointer, so one press acts as
 * a click on an embedded control. Listeners are kept in an EventListenerList and notified from the
 * last added to the first when editing is stopped or cancelled. stopCellEditing returns true
 * unconditionally.
 */
package unnamed;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreeCellEditor;

public class ComponentCellEditor
    implements TableCellEditor, TreeCellEditor, Serializable
{
    private EventListenerList listeners = new EventListenerList();
    /**
     * Created on the first notification and reused for every later one.
     */
    protected transient ChangeEvent changeEvent = null;
    private JComponent editorComponent = null;
    private JComponent owner = null;

    public final Component getEditorComponent(){
        return editorComponent;
    }

    public final Object getCellEditorValue(){
        // The edited value is the component itself, not data read from it.
        return editorComponent;
    }

    public final boolean isCellEditable(EventObject anEvent){
        // Every event, including a plain click, starts editing.
        return true;
    }

    public final boolean shouldSelectCell(EventObject anEvent)
    {
        //check editor exists
        if(editorComponent != null)
        {
            if(anEvent instanceof MouseEvent)
            {
                final int base = MouseEvent.MOUSE_PRESSED;

                // Only a press is forwarded; other mouse events fall through to return false.
                if(((MouseEvent)anEvent).getID() == base)
                {
                    //relay to sub components
                    Component editor = editorComponent;
                    MouseEvent me = (MouseEvent)anEvent;
                    // Targets the deepest child under the pointer, where the made-up events land.
                    Point at = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), editor);
                    Component comp = SwingUtilities.getDeepestComponentAt(editor, at.x, at.y);
                    at = SwingUtilities.convertPoint(editor, at, comp);

                    final int x = at.x;
                    final int y = at.y;

                    comp.dispatchEvent(new MouseEvent(comp
                            , me.MOUSE_RELEASED
                            , me.getWhen() + 100000L
                            , me.getModifiers()
                            , x
                            , y
                            , me.getClickCount()
                            , me.isPopupTrigger()));

                    comp.dispatchEvent(new MouseEvent(comp
                            , me.MOUSE_CLICKED
                            , me.getWhen() + 100001l
                            , me.getModifiers()
                            , x
                            , y
                            , 1
                            , me.isPopupTrigger()));
                }
            }
        }

        // Always returns false, so the press never changes the table or tree selection.
        return false;
    }

    public final boolean stopCellEditing(){
        fireEditingStopped();
        return true;
    }

    public final void cancelCellEditing(){
        fireEditingCanceled();
    }

    public final void addCellEditorListener(CellEditorListener l){
        listeners.add(CellEditorListener.class, l);
    }

    public final void removeCellEditorListener(CellEditorListener l){
        listeners.remove(CellEditorListener.class, l);
    }

    protected final void fireEditingStopped(){
        Object listenerList[] = listeners.getListenerList();

        // The array holds (class, listener) pairs, so the loop starts at the last pair and steps
        // back by 2.
        for(int i = listenerList.length - 2; i >= 0; i -= 2)
            if(listenerList[i] == CellEditorListener.class)
            {
                if(changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((CellEditorListener)listenerList[i + 1]).editingStopped(changeEvent);
            }
    }

    protected final void fireEditingCanceled(){
        Object listenerList[] = listeners.getListenerList();

        for(int i = listenerList.length - 2; i >= 0; i -= 2)
            if(listenerList[i] == CellEditorListener.class)
            {
                if(changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((CellEditorListener)listenerList[i + 1]).editingCanceled(changeEvent);
            }
    }

    public final Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row){
        String text = tree.convertValueToText(value, selected, expanded, leaf, row, false);
        // The value is cast to JComponent, so a value that is not a component throws
        // ClassCastException.
        editorComponent = (JComponent)value;
        owner = tree;

        return editorComponent;
    }

    public final Component getTableCellEditorComponent(JTable table
            , Object value
            , boolean isSelected
            , int row
            , int column)
    {
        editorComponent = (JComponent)value;
        owner = table;

        return editorComponent;
    }
}
