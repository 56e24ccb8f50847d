package unnamed;

/**
 * A request for an action from an ActionProvider, made in some window of the client.
 */
public interface ActionRequest {

    /**
     * Gives the provider the current user, display names and URL showing.
     */
    public AppContext getAppContext();
}
