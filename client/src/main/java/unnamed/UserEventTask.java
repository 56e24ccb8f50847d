package unnamed;

import com.meltatra.im.net.UserEvent;

/** A Runnable that holds the UserEvent and a reference to the handler. */ 
class UserEventTask implements Runnable {
	private UserEvent event;
	private final UserEventHandler handler;

	public UserEventTask(UserEventHandler u, UserEvent e) {
		this.handler = u;
		this.event = e;
	}

	/**
	 * Hands the event given at construction to the handler given at construction.
	 */
	public final void run() {
		handler.handleUserEvent(event);
	}

}
