/*
 * Serves fixed bytes as a read-only activation DataSource for mail parts. Each getInputStream
 * opens a new stream at offset 0, so the content can be read any number of times, while
 * getOutputStream refuses writing. The string constructor encodes as UTF-8, falling back to the
 * platform charset only if UTF-8 is unsupported.
 */
package com.meltatra.im.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

/**
 * Mail content held in memory (attachments and HTML bodies in Email). Text
 * is stored as UTF-8.
 */
class ByteArrayDataSource implements DataSource {

    /**
     * Held as passed; the byte constructor does not copy the array.
     */
    private byte[] data;

    private String type;

    ByteArrayDataSource(byte[] data, String type) {
        this.data = data;
        this.type = type;
    }

    ByteArrayDataSource(String data, String type) {
        try {
            this.data = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Reached only when the JVM lacks UTF-8.
            this.data = data.getBytes();
        }
        this.type = type;
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(data);
    }

    public OutputStream getOutputStream() throws IOException {
        throw new IOException("read only");
    }

    public String getContentType() {
        return type;
    }

    public String getName() {
        // Parts built from this source carry no name of their own.
        return "";
    }
}
