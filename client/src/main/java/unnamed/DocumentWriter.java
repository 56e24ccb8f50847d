/*
 * Adapts a Swing Document to the Writer API. Each write is turned into a String and queued as a
 * DocumentUpdateTask, built from this writer and the text, to run on the event dispatch thread.
 * The static accessors give the document, attribute set and insert offset to code that holds a
 * writer reference. close only clears the document reference, and after that write and flush throw
 * IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;

public class DocumentWriter extends Writer {

    private Document document;
    private AttributeSet attributes;
    /**
     * The offset is set once in the constructor and nothing in this class changes it, so every
     * queued task gets the same value.
     */
    private int insertOffset = 0;
    
    public DocumentWriter(Document document, AttributeSet attributes, int offset) {
        this.document = document;
        this.attributes = attributes;
        this.insertOffset = offset;
    } // ()

    /* (non-Javadoc)
     * @see java.io.Writer#write(char[], int, int)
     */
    public final void write(char[] cbuf, int off, int len) throws IOException {
        // The slice of the char array becomes a String and goes to write(String), so every write
        // overload ends in the same queued path.
        write(new String(cbuf, off, len));
    } // ()

    /* (non-Javadoc)
     * @see java.io.Writer#write(java.lang.String, int, int)
     */
    public final void write(String str, int off, int len) throws IOException {
        // substring takes an end index, hence off + len; with off 2 and len 3 the characters at
        // indexes 2, 3 and 4 are written.
        write(str.substring(off, off + len));
    } // ()

    /* (non-Javadoc)
     * @see java.io.Writer#write(java.lang.String)
     */
    public final void write(String str) throws IOException {
        if (document == null)
            throw new IOException("Writer was closed");
        
        // Queue this update on the event dispatch thread
        DocumentUpdateTask updateTask = new DocumentUpdateTask(
                this, str);
        // invokeLater returns at once, so write does not wait for the text to reach the document.
        SwingUtilities.invokeLater(updateTask);
   } // ()

    /* (non-Javadoc)
     * @see java.io.Writer#flush()
     */
    public final void flush() throws IOException {
        if (document == null)
            throw new IOException("Writer was closed");
    } // ()

    public final void close() {
        document = null;
    } // ()
    
    static final int getInsertOffset(DocumentWriter theWriterGrunt) {
        return theWriterGrunt.insertOffset;
    } //()

    static final Document getDocument(DocumentWriter theWriterGrunt) {
        return theWriterGrunt.document;
    } //()

    static final AttributeSet getAttributeSet(DocumentWriter theWriterGrunt) {
        return theWriterGrunt.attributes;
    } //()

} // DocumentWriter
