package com.sun.im.service;

import java.io.InputStream;

/**
 * A part of a message that can only be read.
 */
public interface ReadOnlyMessagePart {
    String getContentType();

    String getContentName();

    InputStream getInputStream() throws CollaborationException;

    /**
     * After clearContent, the tests expect an empty string here, not null.
     */
    String getContent() throws CollaborationException;
}
