package unnamed;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Inserts text written to a DocumentOutputStream into its document, on the event thread. The
 * stream's offset counts from the end of the document (0 appends), so successive writes keep
 * their order.
 */
class DocumentAppender implements Runnable {

    private DocumentOutputStream stream;
    private String text;

    DocumentAppender(DocumentOutputStream stream, String text) {
        this.stream = stream;
        this.text = text;
    }

    public void run() {
        Document doc = DocumentOutputStream.documentOf(stream);
        try {
            // Counts back from the end. For example, a length of 100 with an offset of 5 inserts
            // at 95, before the last 5 characters. An offset above the length, or below 0, gives
            // BadLocationException.
            doc.insertString(doc.getLength() - DocumentOutputStream.offsetOf(stream), text,
                DocumentOutputStream.attributesOf(stream));
        } catch (BadLocationException e) {
            // The text is then dropped; the failure is only printed.
            System.out.println("DocumentAppender: " + e);
        }
    }
}
