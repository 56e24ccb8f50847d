package com.meltatra.im.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Static tests of the operating system and Java version, and file helpers
 * for saving through a temporary file.
 */
public final class PlatformUtil
{
    /**
     * Read once at class load; an absent property gives "", so every test below is false.
     */
    private static final String OS = System.getProperty("os.name", "");
    private static final String JAVA = System.getProperty("java.version", "");

    private PlatformUtil()
    {
    }

    public static boolean isWin()
    {
        return OS.startsWith("Windows");
    }

    public static boolean isMac()
    {
        return OS.startsWith("Mac");
    }

    public static boolean isSun()
    {
        return OS.startsWith("SunOS") || OS.startsWith("Solaris");
    }

    public static boolean isLinux()
    {
        return OS.startsWith("Linux");
    }

    /**
     * True only under the "1.x" version scheme; strings such as "11" or "17" never match.
     */
    public static boolean isJDK1_2()
    {
        return JAVA.startsWith("1.2");
    }

    public static boolean isJDK1_3()
    {
        return JAVA.startsWith("1.3");
    }

    public static boolean isJDK1_4()
    {
        return JAVA.startsWith("1.4");
    }

    /** os.name in lower case, letters and digits only ("linux", "sunos"). */
    public static String getOSName()
    {
        return tag(OS);
    }

    /** os.arch in lower case, letters and digits only ("amd64", "sparc"). */
    public static String getOSArch()
    {
        return tag(System.getProperty("os.arch", ""));
    }

    public static String getUserDir()
    {
        return System.getProperty("user.dir");
    }

    /**
     * Writes the system properties as an HTML table to a temporary file and
     * returns its URL.
     */
    public static String viewSystemInfo()
    {
        try {
            // The file is deleted at JVM exit, so the URL only works during this run.
            File f = File.createTempFile("sysinfo", ".html");
            f.deleteOnExit();
            Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
            w.write("<html><head><meta charset=\"UTF-8\"></head><body><table border=\"1\">\n");
            Properties p = System.getProperties();
            // Sorted by key for a stable listing; keys and values are escaped because they may
            // contain < or &.
            for (Iterator it = new TreeSet(p.keySet()).iterator(); it.hasNext(); ) {
                String key = String.valueOf(it.next());
                w.write("<tr><td>" + HtmlUtility.escape(key) + "</td><td>"
                        + HtmlUtility.escape(p.getProperty(key)) + "</td></tr>\n");
            }
            w.write("</table></body></html>\n");
            w.close();
            return f.toURI().toURL().toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The file next to target that a save writes before renameTempFile. */
    public static File getTempFile(File target)
    {
        // Uses the same directory as target, so the rename stays on one file system.
        return new File(target.getPath() + ".tmp");
    }

    /**
     * Replaces target by tmp (deleting target first where a rename cannot
     * replace it); false on failure.
     */
    public static boolean renameTempFile(File tmp, File target)
    {
        // On some platforms renameTo fails when target exists. If the retry after deleting fails
        // too, false is returned with target already deleted and tmp still in place.
        if (tmp.renameTo(target)) return true;
        target.delete();
        return tmp.renameTo(target);
    }

    private static String tag(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            // Lowercases and keeps only letters and digits, so "Mac OS X" gives "macosx".
            if (Character.isLetterOrDigit(c)) sb.append(c);
        }
        return sb.toString();
    }
}
