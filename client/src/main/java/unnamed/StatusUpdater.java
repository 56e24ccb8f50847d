/*
 * Applies one message-status event to a MessageStatusWindow, for example when run on the event
 * thread. It finds the destination's row by looking up its UID in the owner's uid list, stores the
 * numeric status there, and picks a label for the status. It then writes that label into the row's
 * text and refreshes the row. For replies, the description is HTML-escaped into the label and also
 * counted as a poll answer.
 */
package unnamed;

import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.util.StringUtility;

final class StatusUpdater implements Runnable
{
    private MessageStatusEvent status;
    private final MessageStatusWindow owner;

    public StatusUpdater(MessageStatusWindow owner, MessageStatusEvent status)
    {
        this.owner = owner;
        this.status = status;
    }

    public final void run()
    {
        int i = MessageStatusWindow.getUids(owner).indexOf(status.getDestination().getUID());
        // With an index of -1 this store would throw, so it is skipped like the row.
        if (i >= 0)
        {
            MessageStatusWindow.getValues(owner)[i] = new Integer(status.getStatus());
        }

        // Each status picks one label; access denied, no user and not online all show the server's
        // own description.
        switch (status.getStatus())
        {
            case MessageStatusEvent.MSGOFFLINEBUTFORWARDED :
                setStatusText(i, MessageStatusWindow.getOfflineForwardedLabel());
                break;

            case MessageStatusEvent.MSGACCESSDENIED :
            case MessageStatusEvent.MSGNOUSER :
            case MessageStatusEvent.MSGNOTONLINE :
                setStatusText(i, status.getDescr());
                break;
            case MessageStatusEvent.MSGSENT :
            {
                MessageStatusWindow.nextReceivedIndex(owner);
                setStatusText(i, MessageStatusWindow.getReceivedLabel());
                break;
            }

            case MessageStatusEvent.MSGREAD :
                MessageStatusWindow.nextReadIndex(owner);
                setStatusText(i, MessageStatusWindow.getReadLabel());
                break;

            case MessageStatusEvent.MSGSENTBUTAWAY :
                // The description replaces the placeholder in the away label.
                setStatusText(i, StringUtility.substitute(MessageStatusWindow.getReceivedButAwayLabel(), "__MACRO__", status.getDescr()));
                break;

            case MessageStatusEvent.MSGREPLIED :
            {
                StringBuffer buff = new StringBuffer("<html><body>"); //$NON-NLS-1$
                buff.append("<font size=\"2\"><b>"); //$NON-NLS-1$

                // Escaping keeps markup in the reply text from being rendered inside the HTML
                // label.
                buff.append(escapeHtml(status.getDescr()));
                buff.append("</b></font>"); //$NON-NLS-1$
                buff.append("</body></html>"); //$NON-NLS-1$

                setStatusText(i, buff.toString());
                countMessage(status.getDescr());
                break;
            }

            // Any unlisted status code shows the unknown label.
            default :
                setStatusText(i, MessageStatusWindow.getUnknownLabel());
        }

    }

    /**
     * Counts the answer given after ": " in the description against the poll's answers,
     * or in the extra slot past them if none matches.
     */
    private final void countMessage(String message)
    {
        boolean found = false;
        // Keeps only the text after the first ": ", so "Bob: Yes" becomes "Yes". Without that
        // separator, indexOf gives -1 and only the first character is dropped.
        message = message.substring(message.indexOf(": ") + 2, message.length()); //$NON-NLS-1$
        // Every answer equal to the text is counted, so an answer listed twice gets both counts
        // raised.
        for (int h = 0; h < MessageStatusWindow.getPollAnswers(owner).size(); h++)
        {
            String answer = (String) (MessageStatusWindow.getPollAnswers(owner).get(h));

            if (answer.equals(message))
            {
                found = true;
                MessageStatusWindow.getPollCounts(owner)[h]++;
            }
        }

        if (!found)
        {
            // The counts array has one more slot than there are answers; the last slot counts
            // answers not on the list.
            MessageStatusWindow.getPollCounts(owner)[MessageStatusWindow.getPollAnswers(owner).size()]++;
        }
        // Once the counts change, the owner's summary is refreshed.
        owner.updateSummary();
    }

    /**
     * Null gives an empty string; the five HTML-special characters become entities, so "a<b"
     * becomes "a&lt;b".
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
        {
            return "";
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int k = 0; k < text.length(); k++)
        {
            char c = text.charAt(k);
            switch (c)
            {
                case '&' : out.append("&amp;"); break; //$NON-NLS-1$
                case '<' : out.append("&lt;"); break; //$NON-NLS-1$
                case '>' : out.append("&gt;"); break; //$NON-NLS-1$
                case '"' : out.append("&quot;"); break; //$NON-NLS-1$
                case '\'' : out.append("&#39;"); break; //$NON-NLS-1$
                default : out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * A negative index means the destination is not in the window, so nothing is stored or
     * refreshed.
     */
    private final void setStatusText(int index, String text)
    {
        if (index < 0)
        {
            return;
        }
        MessageStatusWindow.getStatusTexts(owner)[index] = text;
        MessageStatusWindow.getModel(owner).refreshRow(index);
    }
}
