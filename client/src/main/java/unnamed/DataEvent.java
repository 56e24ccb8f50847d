package unnamed;

import java.util.EventObject;

/**
 * Event carrying a type code, a text, options and a payload.
 */
public class DataEvent extends EventObject {
	public static final int UNDEFINED = 0;

	public static final int ACCEPT_REJECT = 1;

	public static final int INVITE_TO_CONFERENCE = 2;

	public static final int MORE_INVITE_TO_CONFERENCE = 3;

	public static final int REJECTION = 4;

	public static final int REJECT_ALL = 5;

	public static final int ADD_TO_GROUP = 6;

	public static final int DELETE_FROM_GROUP = 7;

	private String text = null;

	/**
	 * The constructor always overwrites this; type is stored unchecked against the constants
	 * above.
	 */
	private int code = -1;

	private String[] options;

	private Object payload = null;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *                the source of the event
	 * @param type
	 *                the type code of the event
	 * @param strText
	 *                the String carried by the event
	 * @param options
	 *                the options carried by the event
	 * @param payload
	 *                the payload carried by the event
	 */
	public DataEvent(Object source, int type, String strText, String[] options, Object payload) {
		// EventObject throws IllegalArgumentException on a null source, so every event needs one.
		super(source);
		text = strText;
		code = type;
		this.options = options;
		this.payload = payload;
	}

	/**
	 * Gets the String assigned to this DataEvent.
	 * 
	 * @return the String assigned to this DataEvent
	 */
	public final String getText() {
		return text;
	}

	public final int getCode() {
		return code;
	}

	/**
	 * Returns the stored array itself, so a caller's changes show to every other holder of this
	 * event.
	 */
	public final String[] getOptions() {
		return options;
	}

	public final Object getPayload() {
		return payload;
	}
}
