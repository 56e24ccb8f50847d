package com.sun.im.provider;

import com.sun.im.service.Poll;

/**
 * An ArchiveProvider that also archives polls and their answers.
 */
public interface PollArchiveProvider {

    /**
     * Implemented alongside ArchiveProvider; later answers refer to the poll by pollId.
     */
    public void newPoll(String originator, Poll pollData);

    public void pollAnswer(String originator, String pollId, String answer);
}
