package com.sun.im.service;

import java.io.InputStream;

/**
 * A part of a message whose content can be replaced or cleared.
 */
public interface MessagePart extends ReadOnlyMessagePart {
    void clearContent() throws CollaborationException;

    /**
     * The tests pass a null encoding for file parts and UTF-8 for text.
     */
    void setContent(InputStream is, String encoding) throws CollaborationException;
}
