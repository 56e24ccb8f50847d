package com.meltatra.im.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Static helpers that read and write whole files. Only findReplace reports
 * errors to the caller; the others print them.
 */
public final class FileUtility
{
    private FileUtility()
    {
    }

    /**
     * Copies the text of src to dst, replacing every key of repl by its value.
     * The fourth argument is not used (callers pass null).
     */
    public static void findReplace(File src, File dst, Map repl, Object unused, String encoding)
        throws IOException
    {
        // The whole file is held in memory, and one charset is used both to decode and to encode,
        // so characters it cannot map may be replaced.
        String text = new String(read(src), encoding);
        // Keys are applied in the map's iteration order, and later keys also see text produced by
        // earlier replacements.
        for (Iterator it = repl.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            text = StringUtility.substitute(text, String.valueOf(e.getKey()), (String)e.getValue());
        }
        // src is fully read before dst is opened, so src and dst may be the same file.
        write(dst, text.getBytes(encoding), false);
    }

    public static void save(File f, byte[] data)
    {
        try {
            write(f, data, false);
        } catch (IOException e) {
            // Errors are only printed, so the caller cannot tell that the file was not written.
            e.printStackTrace();
        }
    }

    public static void save(File f, String text, String encoding)
    {
        try {
            write(f, text.getBytes(encoding), false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The whole file, or null if it cannot be read. */
    public static byte[] readByte(String path)
    {
        try {
            return read(new File(path));
        } catch (IOException e) {
            // Any read error, a missing file included, gives null rather than an exception.
            return null;
        }
    }

    public static void writeByte(String path, byte[] data, boolean append)
    {
        try {
            write(new File(path), data, append);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] read(File f) throws IOException
    {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void write(File f, byte[] data, boolean append) throws IOException
    {
        // Truncates the file unless append is true; the stream is closed even when the write
        // fails.
        FileOutputStream out = new FileOutputStream(f, append);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
