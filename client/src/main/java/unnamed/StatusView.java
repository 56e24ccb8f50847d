package unnamed;

/**
 * The status strip of the contact list window: PresenceStatusPanel with the two changes the idle
 * check (IdleChecker) shows, to idle and back to online.
 */
class StatusView extends PresenceStatusPanel {

    StatusView(Communicator owner) {
        super(owner);
    }

    /** Idle is code 4, shown with the away icon; the last status before it stays the non-idle one. */
    void showIdle(String text) {
        setExtendedAwayStatus(text);
    }

    /**
     * Ends the idle display by switching the strip back to online with the given text.
     */
    void showOnline(String text) {
        setOnlineStatus(text);
    }
}
