package unnamed;

import com.meltatra.im.util.FileUtility;

import com.meltatra.im.util.HTMLDocumentLoader;

import java.awt.Color;
import java.io.File;

import javax.swing.JTextPane;

/**
 * The shared HTML document loader, writing bytes to a file, and the caret style queries of the
 * Format menu (those of HtmlSourceUtil).
 */
public final class StyleUtil
{
    /** Created by PageLoader on first use. */
    static HTMLDocumentLoader documentLoader;

    private StyleUtil()
    {
    }

    /** Writes data to file; a failure is printed, not thrown. */
    public static final void writeFile(File file, byte[] data)
    {
        FileUtility.save(file, data);
    }

    /**
     * Each caret query here passes straight to HtmlSourceUtil and adds no logic of its own.
     */
    public static final boolean isBold(JTextPane pane)
    {
        return HtmlSourceUtil.isBold(pane);
    }

    public static final boolean isItalic(JTextPane pane)
    {
        return HtmlSourceUtil.isItalic(pane);
    }

    public static final boolean isUnderline(JTextPane pane)
    {
        return HtmlSourceUtil.isUnderline(pane);
    }

    public static final int getFontSize(JTextPane pane)
    {
        return HtmlSourceUtil.getFontSize(pane);
    }

    public static final Color getForeground(JTextPane pane)
    {
        // Despite its name, this returns HtmlSourceUtil's font colour at the caret.
        return HtmlSourceUtil.getFontColor(pane);
    }
}
