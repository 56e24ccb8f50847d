package com.sun.portal.search.soif;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the portal search SDK's SOIFOutputStream: writes SOIF records in their text form
 * (see SOIF) to a byte stream.
 */
public class SOIFOutputStream {
    private OutputStream out;

    public SOIFOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(SOIF soif) throws IOException {
        soif.write(out);
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
