package com.meltatra.im.util;

import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Loads an HTML document from a URL. Bytes kept in _dic (URL to byte[]) are
 * used instead of the URL, both for the page and for its images.
 */
public class HTMLDocumentLoader
{
    /** In-memory content by URL (java.net.URL to byte[]). */
    public static Hashtable _dic = new Hashtable();

    public HTMLDocumentLoader()
    {
    }

    public Document loadDocument(URL url) throws Exception
    {
        HTMLEditorKit kit = new HTMLEditorKit();
        HTMLDocument doc = (HTMLDocument)kit.createDefaultDocument();
        doc.setBase(url);
        doc.putProperty(Document.StreamDescriptionProperty, url);
        // Stops a charset meta tag in the page from making the kit abandon the parse to switch
        // encodings.
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        // Swing's image views look images up in this property first, which is how bytes in _dic
        // take the place of network loads.
        doc.putProperty("imageCache", new ImageCache());
        byte[] bytes = (byte[])_dic.get(url);
        InputStream in = (bytes != null) ? new ByteArrayInputStream(bytes) : url.openStream();
        try {
            // InputStreamReader decodes with the platform default charset, whatever the page
            // declares.
            kit.read(new InputStreamReader(in), doc, 0);
        } finally {
            in.close();
        }
        return doc;
    }

    /**
     * The image cache Swing's ImageView consults: images whose bytes are in
     * _dic come from there, the rest are loaded from their URL.
     */
    private static class ImageCache extends Hashtable
    {
        public synchronized Object get(Object key)
        {
            Object image = super.get(key);
            if (image == null && key instanceof URL) {
                byte[] bytes = (byte[])_dic.get(key);
                image = (bytes != null) ? Toolkit.getDefaultToolkit().createImage(bytes)
                                        : Toolkit.getDefaultToolkit().createImage((URL)key);
                // Each URL is loaded once and then kept, so later changes to _dic do not replace
                // an image already asked for.
                put(key, image);
            }
            return image;
        }
    }
}
