package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** *This class handles the action on various buttons on the toolbars
 */
class SessionToolbarListener implements ActionListener
{
	private final ChatSession owner;
	SessionToolbarListener(ChatSession owner) {
		this.owner = owner;
	}

	/**
	 * Sources are compared by identity, in order. The first match wins and an unmatched source is
	 * ignored.
	 */
	public final void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // dispatch to the handler of the pressed button
        if (source == owner.firstToolbarButton)
            owner.firstToolbarAction(e);

	else
	    if (source == owner.secondToolbarButton)
		owner.secondToolbarAction(e);

	else
	    if (source == owner.thirdToolbarButton)
		owner.thirdToolbarAction(e);

	else
	    if (source == owner.fourthToolbarButton)
		owner.fourthToolbarAction(e);

	else
	    if (source == owner.fifthToolbarButton)
		owner.fifthToolbarAction(e);

	else
	    if (source == owner.sixthToolbarButton)
		owner.sixthToolbarAction(e);

	else
	    if (source == ChatSession.primaryPopupItemOf(owner) )
	    {
		// For both popup items, the popup is hidden before the action runs.
		owner.hidePopup();
		owner.runPrimaryAction();
	    }
	else
	    if (source == ChatSession.secondaryPopupItemOf(owner) )
	    {
		owner.hidePopup();
		owner.runSecondaryAction();
	    }
    }
}
