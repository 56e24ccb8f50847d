/*
 * List model for a JList of contacts, keeping ids and labels in two parallel vectors that share
 * indexes, plus a table from id to a status type code. getElementAt returns the stored label,
 * while getLabel and getDisplayName look the user up by id, and getIcon picks an image from the
 * type code. removeEntry fires an interval-removed event for the JList, and refresh fires a
 * contents-changed event over the whole list.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.JList;

public class ContactStatusListModel extends AbstractListModel{
    private JList   list;
    /**
     * ids and labels are added and removed together, so index i in one always matches index i in
     * the other.
     */
    private Vector  ids = new Vector(5);
    private Vector  labels = new Vector(5);
    private Hashtable    types = new Hashtable(4);
    
    public static final int TYPE_AWAY = 0;
    public static final int TYPE_IDLE = 1;
    public static final int TYPE_CHAT = 2;
    public static final int TYPE_HIDDEN = 3;
    public static final int TYPE_CHAT_ALT = 4;    
    public static final int TYPE_TYPING = 10;
    public static final int TYPE_CHAT_TYPING = 11;
    public static final int TYPE_KEYBOARD = 12;
    public static final int TYPE_CHAT_KEYBOARD = 13;

    public ContactStatusListModel(JList list){
        this.list = list;
    }

    public final String getDisplayName(int inx) {
        return PrincipalUtil.getUser((String)ids.elementAt(inx)).getDisplayName();
    }

    public final void addEntry(String id, String label, int type){
        // A duplicate id is ignored, so a second add keeps the first label and type; no list event
        // is fired here.
        if(ids.contains(id)) return;
        ids.addElement(id);
        labels.addElement(label);
        types.put(id, new Integer(type));
    }
    
    public final boolean containsEntry(String id){
        return(ids.contains(id));
    }

    public final void setType(String id, int type){
        // No membership check is made and no event fired, so a type can be stored for an id not in
        // the list and the caller must refresh.
        types.put(id, new Integer(type));
    }

    public final void removeEntry(String id, boolean update){
        int index = ids.indexOf(id);
        // An unknown id is ignored; otherwise label and id are removed at the same index to keep
        // the vectors aligned.
        if(index < 0) return;
        labels.removeElementAt(index);
        ids.removeElementAt(index);
        types.remove(id);
        fireIntervalRemoved(list, index, index);
    }
    
    public final int getSize(){
        return(ids.size());
    }
    
    public final Object getElementAt(int inx){
        return(labels.elementAt(inx));
    }
    
    public final String getId(int inx){
        return((String)ids.elementAt(inx));
    }

    public final String[]   getIds(){
        String[]    ret = new String[ids.size()];
        ids.copyInto(ret);
        return(ret);
    }

    public final int getTypeAt(int inx){
        return(getType((String)ids.elementAt(inx)));
    }

    public final int getType(String id){
        // The id must have a stored type, or unboxing the missing Integer throws
        // NullPointerException.
        return(((Integer)types.get(id)).intValue());
    }
    
    public final String getLabel(int inx){
        return(getDisplayName(inx));
    }
    
    public final Icon getIcon(int inx){
        // Several codes share an image: chat, chat-alt, chat-typing and chat-keyboard all use the
        // chat icon, typing and keyboard share the keyboard icon, and idle, hidden and any unknown
        // code get the blank icon.
        switch(getTypeAt(inx)){
            case TYPE_IDLE:
                return IconLoader.loadIcon("/com/meltatra/im/client/images/blankicon.gif", this);

            case TYPE_CHAT:
                return(IconLoader.loadIcon("/com/meltatra/im/client/images/Chat_12x14.gif", this));
            case TYPE_AWAY:
                return(IconLoader.loadIcon("/com/sun/im/desktop/presenceicons/Away_13.gif", this));
            case TYPE_CHAT_ALT:
                return(IconLoader.loadIcon("/com/meltatra/im/client/images/Chat_12x14.gif", this));
            case TYPE_TYPING:
                return(IconLoader.loadIcon("/com/meltatra/im/client/images/Keyboard_14.gif", this));
            case TYPE_KEYBOARD:
                return(IconLoader.loadIcon("/com/meltatra/im/client/images/Keyboard_14.gif", this));
            case TYPE_CHAT_TYPING:
                return(IconLoader.loadIcon("/com/meltatra/im/client/images/Chat_12x14.gif", this));    
            case TYPE_CHAT_KEYBOARD:
                return(IconLoader.loadIcon("/com/meltatra/im/client/images/Chat_12x14.gif", this));
            case TYPE_HIDDEN:
            default:
                return IconLoader.loadIcon("/com/meltatra/im/client/images/blankicon.gif", this);
        }
    }
    
    public final void refresh(){
        fireContentsChanged(list, 0, getSize());
    }
}
