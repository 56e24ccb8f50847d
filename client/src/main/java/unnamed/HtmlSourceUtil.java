package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Helpers for the HTML editor panes: their HTML text, appending to a transcript, the style at the
 * caret of a compose pane, and dialogs showing HTML source or a page.
 */
public final class HtmlSourceUtil
{
    private HtmlSourceUtil()
    {
    }

    /** The pane's document written as HTML. */
    public static final String getHtml(JEditorPane pane)
    {
        // For an HTML pane this writes the document out again, so the result is regenerated markup
        // rather than the text first loaded.
        return pane.getText();
    }

    /** The HTML source of the pane, as getHtml. */
    public static final String getSource(JEditorPane pane)
    {
        return getHtml(pane);
    }

    /** Adds html at the end of the body of the pane's HTML document. */
    public static final void appendHtml(String html, JEditorPane pane) throws BadLocationException, IOException
    {
        HTMLDocument document = (HTMLDocument) pane.getDocument();
        Element root = document.getDefaultRootElement();
        // Only direct children of the root are checked; without a BODY child the html goes at the
        // end of the root.
        Element body = root;
        for (int i = 0; i < root.getElementCount(); i++) {
            if (root.getElement(i).getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BODY)
                body = root.getElement(i);
        }
        // The html string is parsed, so markup such as "<b>x</b>" becomes elements, not literal
        // text.
        document.insertBeforeEnd(body, html);
    }

    /** Binds ctrl+B and ctrl+I to the editor kit's bold and italic actions. */
    public static final void enhanceEditor(JTextPane pane)
    {
        // These are StyledEditorKit's action names; the keys only work while the pane's action map
        // holds them.
        pane.getInputMap().put(KeyStroke.getKeyStroke("ctrl B"), "font-bold");
        pane.getInputMap().put(KeyStroke.getKeyStroke("ctrl I"), "font-italic");
    }

    public static final boolean isBold(JTextPane pane)
    {
        return StyleConstants.isBold(pane.getInputAttributes());
    }

    public static final boolean isItalic(JTextPane pane)
    {
        return StyleConstants.isItalic(pane.getInputAttributes());
    }

    public static final boolean isUnderline(JTextPane pane)
    {
        return StyleConstants.isUnderline(pane.getInputAttributes());
    }

    /** The font size in points at the caret. */
    public static final int getFontSize(JTextPane pane)
    {
        // StyleConstants returns 12 when no size is set at the caret.
        return StyleConstants.getFontSize(pane.getInputAttributes());
    }

    public static final Color getFontColor(JTextPane pane)
    {
        return StyleConstants.getForeground(pane.getInputAttributes());
    }

    public static final void setBold(JTextPane pane, boolean flag)
    {
        MutableAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setBold(attributes, flag);
        // false merges instead of replacing, so only bold changes; without a selection the input
        // attributes for the next typed text change.
        pane.setCharacterAttributes(attributes, false);
    }

    public static final void setItalic(JTextPane pane, boolean flag)
    {
        MutableAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setItalic(attributes, flag);
        pane.setCharacterAttributes(attributes, false);
    }

    public static final void setUnderline(JTextPane pane, boolean flag)
    {
        MutableAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setUnderline(attributes, flag);
        pane.setCharacterAttributes(attributes, false);
    }

    /** Sets the font size in points for the selection, or for the text typed next. */
    public static final void setFontSize(JTextPane pane, int size)
    {
        MutableAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setFontSize(attributes, size);
        pane.setCharacterAttributes(attributes, false);
    }

    public static final void setFontColor(JTextPane pane, Color color)
    {
        MutableAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setForeground(attributes, color);
        pane.setCharacterAttributes(attributes, false);
    }

    /** Fills data from the start of file; a failure is shown in a message box over parent. */
    public static final void readFile(Component parent, File file, byte[] data)
    {
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                // A file shorter than data throws EOFException; bytes after data.length are not
                // read.
                in.readFully(data);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure only shows a dialog; the caller cannot tell, and data may be partly
            // filled.
            JOptionPane.showMessageDialog(parent, e.toString());
        }
    }

    /** Opens a window showing html as plain text. */
    public static final void showSource(String html, String title)
    {
        JTextArea text = new JTextArea(html);
        text.setEditable(false);
        showWindow(text, title);
    }

    /** Opens a window showing the page at url. */
    public static final void showDialog(String url, String title)
    {
        JEditorPane page = new JEditorPane();
        page.setEditable(false);
        try {
            page.setPage(url);
        } catch (Exception e) {
            page.setText(e.toString());
        }
        showWindow(page, title);
    }

    private static final void showWindow(Component content, String title)
    {
        JDialog dialog = new JDialog();
        dialog.setTitle(title);
        // The dialog is modeless and disposed of when closed, so the method returns at once.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().add(new JScrollPane(content), BorderLayout.CENTER);
        dialog.setSize(500, 400);
        dialog.setVisible(true);
    }
}
