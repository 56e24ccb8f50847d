/*
 * Read-only three-column table model over a RoomModeratedBean's message list, in which each row is
 * a Vector and each column shows one of its elements. The row count and the row values are read
 * from the owner's list on every call, so nothing is cached here.
 */
package unnamed;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class SummaryTableModel extends AbstractTableModel { 
        
            private final RoomModeratedBean owner;
        
            SummaryTableModel(RoomModeratedBean owner) {
                this.owner = owner;
            }
        
            public final int getRowCount() { 
                return RoomModeratedBean.messagesOf(owner).size(); 
            }
            
            public final int getColumnCount() { return 3; }
            
            public final boolean isCellEditable(int row, int column) { 
                return false; 
            }
            
            public final Object getValueAt(int row, int column) { 
                Object value = null;
                Vector mInfo = (Vector)RoomModeratedBean.messagesOf(owner).get(row); 
                // A null row entry gives null in every column instead of throwing.
                if (mInfo != null) { 
                    switch(column) { 
                        case 0: 
                            // Column 0 shows element 1, column 1 shows element 3 and column 2
                            // shows element 0, so element 2 is never shown; the casts require
                            // these elements to be Strings or null.
                            value = (String)mInfo.get(1); 
                            break; 
                        case 1:
                            value = (String)mInfo.get(3);
                            break;
                        case 2:
                            value = (String)mInfo.get(0);
                            break;
                        default: 
                            value = null;
                            break;
                    }// switch
                }//if
                return value;
            } // getValueAt(
        } // class
