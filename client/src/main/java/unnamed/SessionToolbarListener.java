/*
 * Dispatches toolbar and popup menu actions of a chat session to the matching handler, chosen by
 * comparing the event source with the session's buttons and menu items.
 */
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

	public final void actionPerformed(ActionEvent e) {
        // Sources are compared by identity, and a source that matches nothing is ignored.
        Object source = e.getSource();
        // dispatch to the handler of the pressed button
        if (source == owner.inviteButton)
            owner.onInvite(e);

	else
	    if (source == owner.moderateButton)
		owner.onModerate(e);

	else
	    if (source == owner.approvalButton)
		owner.onApproval(e);

	else
	    if (source == owner.participantsButton)
		owner.onParticipants(e);

	else
	    if (source == owner.transcriptButton)
		owner.onTranscript(e);

	else
	    if (source == owner.leaveButton)
		owner.onLeave(e);

	else
	    if (source == ChatSession.saveItemOf(owner) )
	    {
		// The popup is hidden before the transcript is saved or printed.
		owner.hidePopup();
		owner.saveTranscript();
	    }
	else
	    if (source == ChatSession.printItemOf(owner) )
	    {
		owner.hidePopup();
		owner.printTranscript();
	    }
    }
}
