package com.sun.portal.search.soif;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the portal search SDK's SOIFInputStream: reads SOIF records in their text form
 * (see SOIF) from a byte stream or a file. An attribute "name-n" with a number n is read as
 * position n of "name".
 */
public class SOIFInputStream {
    private InputStream in;
    // the byte that ended the last readTo
    private int last;

    public SOIFInputStream(InputStream in) {
        this.in = new BufferedInputStream(in);
    }

    public SOIFInputStream(String file) throws IOException {
        this(new FileInputStream(file));
    }

    /**
     * Returns the next record, or null at the end of the stream.
     */
    public SOIF readSOIF() throws IOException {
        String line;
        do {
            line = readTo('\n');
            if (line == null) {
                return null;
            }
        } while (!line.startsWith("@"));
        int brace = line.indexOf('{');
        if (brace < 0) {
            throw new IOException("SOIF: no '{' in " + line);
        }
        SOIF soif = new SOIF(line.substring(1, brace).trim(), line.substring(brace + 1).trim());
        while (true) {
            String name = readTo('{');
            if (name == null) {
                throw new IOException("SOIF: record ends early: " + soif.getURL());
            }
            if (last != '{') {
                if (name.trim().equals("}")) {
                    return soif;
                }
                if (name.trim().length() == 0) {
                    continue;
                }
                throw new IOException("SOIF: bad line " + name);
            }
            name = name.trim();
            String len = readTo('}');
            if (len == null || last != '}' || in.read() != ':' || in.read() != '\t') {
                throw new IOException("SOIF: bad attribute " + name);
            }
            int n = Integer.parseInt(len.trim());
            byte[] b = in.readNBytes(n);
            if (b.length < n) {
                throw new IOException("SOIF: value of " + name + " ends early");
            }
            in.read(); // the line's end
            int index = 0;
            int dash = name.lastIndexOf('-');
            if (dash > 0 && dash < name.length() - 1 && isDigits(name.substring(dash + 1))) {
                index = Integer.parseInt(name.substring(dash + 1));
                name = name.substring(0, dash);
            }
            soif.insert(name, new String(b, StandardCharsets.UTF_8), index);
        }
    }

    public void close() throws IOException {
        in.close();
    }

    /**
     * Reads up to the given byte or the line's end, whichever comes first (kept in last, -1 at
     * the stream's end), and drops it; null at the stream's end with nothing read.
     */
    private String readTo(char end) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while ((last = in.read()) != -1 && last != end && last != '\n') {
            b.write(last);
        }
        if (last == -1 && b.size() == 0) {
            return null;
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
