package unnamed;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Inserts text written to a DocumentWriter into its document, on the event thread. The
 * writer's offset counts from the end of the document (0 appends), so successive writes keep
 * their order; a writer closed meanwhile is skipped.
 */
class DocumentUpdateTask implements Runnable {

    private DocumentWriter writer;
    private String text;

    DocumentUpdateTask(DocumentWriter writer, String text) {
        this.writer = writer;
        this.text = text;
    }

    public void run() {
        Document doc = DocumentWriter.getDocument(writer);
        // A null document ends the task without inserting anything.
        if (doc == null)
            return;
        try {
            // The position is counted from the end: with a length of 40 and an offset of 0 the
            // text goes at 40, which appends it.
            doc.insertString(doc.getLength() - DocumentWriter.getInsertOffset(writer), text,
                DocumentWriter.getAttributeSet(writer));
        } catch (BadLocationException e) {
            // On a bad position the text is dropped and the failure is only printed.
            System.out.println("DocumentUpdateTask: " + e);
        }
    }
}
