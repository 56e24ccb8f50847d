/*
 * Builds the widgets directly, with no server or login. A compose pane is styled and typed into,
 * and its HTML body is then run through the transcript's two conversions. A transcript pane gets
 * two fragments appended, and a number spinner's field is fed text while its buttons are clicked.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatra.im.util.HtmlUtility;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;

/** HTML editing (compose pane, transcript pane) and the number spinner. */
class HtmlWidgetsTest
{
    @Test
    void composedMessageBecomesTranscriptHtml() throws Exception
    {
        JTextPane editor = new HtmlTextPane();
        editor.setContentType("text/html");
        editor.setEditorKit(new HtmlKit());
        // Both styles are set with nothing typed yet, so they apply to the text inserted next; the
        // two reads after it check that the caret reports them back.
        HtmlSourceUtil.setBold(editor, true);
        HtmlSourceUtil.setFontSize(editor, 14);
        editor.replaceSelection("see www.example.org");
        assertTrue(HtmlSourceUtil.isBold(editor));
        assertEquals(14, HtmlSourceUtil.getFontSize(editor));

        String body = HtmlUtility.getBody(HtmlSourceUtil.getHtml(editor));
        assertFalse(body.toLowerCase().contains("<body"), body);
        // The 14 points set above appear in the body as HTML font size 4, and getBody has stripped
        // the enclosing body tag.
        assertTrue(body.contains("size=\"4\"") && body.contains("<b>"), body);

        // the transcript side (MessagePanel.renderMessage) converts links and point sizes
        String shown = HtmlUtility.fixFontSizes(HtmlUtility.convertLinks(body + " <font size=\"24\">big</font>"));
        assertTrue(shown.contains("<a href=\"http://www.example.org\">www.example.org</a>"), shown);
        // After fixFontSizes the existing size 4 is kept, while the added size 24 becomes 6.
        assertTrue(shown.contains("size=\"4\"") && shown.contains("<font size=\"6\">big"), shown);
    }

    @Test
    void transcriptAppendsInOrder() throws Exception
    {
        JEditorPane transcript = new JEditorPane();
        transcript.setEditorKit(new HtmlKit());
        HtmlSourceUtil.appendHtml("<p>first</p>", transcript);
        HtmlSourceUtil.appendHtml("<p>second <b>2</b></p>", transcript);
        String html = HtmlSourceUtil.getSource(transcript);
        int first = html.indexOf("first");
        // The first fragment must come after the body tag opens and before the second one, so
        // appending never lands ahead of earlier text.
        assertTrue(first > html.indexOf("<body") && first < html.indexOf("second <b>2</b>"), html);
    }

    @Test
    void numericFieldRefusesLetters() throws Exception
    {
        NumberSpinner spinner = new NumberSpinner();
        spinner.textField.setText("x1");
        // "x1" is refused as a whole, so the field stays empty rather than keeping the digit.
        assertEquals("", spinner.textField.getText());
        spinner.textField.setText("42");
        // "7a" at offset 2 is refused outright, and "7" alone then turns "42" into 427.
        spinner.textField.getDocument().insertString(2, "7a", null);
        spinner.textField.getDocument().insertString(2, "7", null);
        assertEquals(427, spinner.getTextValue());
    }

    @Test
    void spinnerStaysWithinRange() throws Exception
    {
        NumberSpinner spinner = new NumberSpinner();
        spinner.setMax(10);
        spinner.setStep(5);
        spinner.setTextValue(5);
        AbstractButton up = (AbstractButton) spinner.buttonPanel.getComponent(0);
        AbstractButton down = (AbstractButton) spinner.buttonPanel.getComponent(1);
        // From 5 with step 5 and max 10, the two up clicks give 10, and the second stops at the
        // bound.
        up.doClick();
        up.doClick();
        assertEquals(10, spinner.getTextValue());
        // Going down from 10, the clicks give 5 and then 0; the third would give -5, so the value
        // stays at 0.
        down.doClick();
        down.doClick();
        down.doClick();
        assertEquals(0, spinner.getTextValue());
    }
}
