package com.sun.im.service;

/**
 * A message as handed to archive providers; it is also its own first part.
 */
public interface ReadOnlyMessage extends ReadOnlyMessagePart {
    String getOriginator();

    String getMessageId();

    String getHeader(String header);

    String[] getRecipients() throws CollaborationException;

    /**
     * The message counts as its own first part, so attachments follow it.
     */
    ReadOnlyMessagePart[] getReadOnlyParts();
}
