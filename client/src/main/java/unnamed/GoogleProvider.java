/*
 * Supplies one action for chat requests: for a ChatActionRequest it returns a listener built on
 * this provider and that request, and for any other request it returns null.
 */
package unnamed;

import java.awt.event.ActionListener;

/**
 * Provides Google search bean
 */

public class GoogleProvider implements ActionProvider {
    AppContext appContext;
    
    public final String getCommand() {
        return "Google";
    }
    
    public final String getLabel() {
        return null;
    }
    
    /**
     * appContext is overwritten on every call, even when null is returned, so it holds the context
     * of the latest request.
     */
    public final ActionListener createListener(ActionRequest request) {
        appContext = request.getAppContext();
        if (request instanceof ChatActionRequest) {
            return new GoogleSearchListener(this, (ChatActionRequest) request);
        }
        return null;
    }
    
    public final void removeListener(ActionListener listener) {
    }
}
