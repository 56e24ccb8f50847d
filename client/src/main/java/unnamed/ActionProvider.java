/*
 * Supplies an action's command and label, and creates a listener for a request and later removes
 * it.
 */
package unnamed;

import java.awt.event.ActionListener;

public interface ActionProvider {

     public String getCommand();
     public String getLabel();
     public ActionListener createListener(ActionRequest ctx);
     public void removeListener(ActionListener listener);

}
