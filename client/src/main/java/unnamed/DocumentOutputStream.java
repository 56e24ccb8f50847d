package unnamed;

import java.io.OutputStream;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;

/**
 * Provides an OutputStream which Writes the data to Document
 * @see OutputStream
 * @see Document
 */
public class DocumentOutputStream extends OutputStream {
    /**
     * to write data
     **/
    private byte[] buffer = new byte[1];
    
    /**
     * used by inner classes
     **/
    private Document document;
    
    /**
     * AttributeSet to apply at we write
     **/
    private AttributeSet attributes;
    
    /**
     * used by inner classes
     **/
    private int offset = 0;
    
    /**
     * Constructs with a Document to write to and an AttributeSet to apply
     *
     * @param doc The Document to write to.
     * @param as The AttributeSet to apply to the text as it is added.
     * @param offset The offset handed to the code that inserts the text.
     **/
    public DocumentOutputStream(final Document doc, final AttributeSet as, final int offset) {
        super();
        this.document = doc;
        this.attributes = as;
        this.offset = offset;
    }
    
    /**
     * Writes a character to the Document.
     *
     * @param character the byte (8 bit char) to write
     **/
    @Override
    public final void write(final int character) {
        // Only the low 8 bits are kept, as OutputStream requires.
        this.buffer[0] = (byte)character;
        write(this.buffer, 0, 1);
    }
    
    /**
     * Writes a byte array to the Document.
     *
     * @param byteArray the byte array to write.
     * @param off The offset into the array where we should start.
     * @param len The number of bytes to write.
     **/
    @Override
    public final void write(final byte[] byteArray, final int off, final int len) {
        
        // Put the text in the Document on the event-dispatching thread
        SwingUtilities.invokeLater(new DocumentAppender(this, new String(byteArray, off, len)));
        
    }
    
    /**
     * Accessors for DocumentAppender, which does the insert on the event thread.
     */
    static final Document documentOf(DocumentOutputStream _instance) {
        return _instance.document;
    }
    
    static final int offsetOf(DocumentOutputStream _instance) {
        return _instance.offset;
    }
    
    static final AttributeSet attributesOf(DocumentOutputStream _instance) {
        return _instance.attributes;
    }
};
