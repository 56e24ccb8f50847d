/*
 * Holds a roster as a map from JID to RosterItem, filled either one item at a time or by parsing a
 * roster XML document, and writes it back out as the same XML. The constructors parse the input
 * and hand each parsed item to updateRoster, so parsed and added items follow the same
 * replace-by-JID rule. Every method that reads or changes the map is synchronized on the roster,
 * and getItems hands out a copy so that callers and merge can iterate without holding the lock.
 */
package com.sun.im.xmpp;

import com.meltatra.im.util.HtmlUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An XMPP style roster held as XML:
 * <pre>
 * &lt;query xmlns="jabber:iq:roster"&gt;
 *   &lt;item jid="..." name="..."&gt;&lt;group&gt;...&lt;/group&gt;&lt;/item&gt;
 * &lt;/query&gt;
 * </pre>
 * Items are kept by JID in the order they were added.
 */
public class RosterDocument {

    /**
     * Keyed by JID; insertion order is the output order of toString, and replacing an existing key
     * keeps its original position.
     */
    private LinkedHashMap items = new LinkedHashMap();

    public RosterDocument() {
    }

    public RosterDocument(String xml) throws SAXException, IOException {
        // The text is encoded as UTF-8 bytes so that the stream constructor does the parsing.
        this(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    public RosterDocument(InputStream in) throws SAXException, IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(in).getDocumentElement();
        } catch (ParserConfigurationException e) {
            // Wrapped so the constructors declare only SAXException and IOException.
            throw new SAXException(e);
        }
        // getElementsByTagName searches all descendants, so item elements are found at any depth
        // below the root, not only as its direct children.
        NodeList nl = root.getElementsByTagName("item");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            NodeList gl = e.getElementsByTagName("group");
            String[] groups = null;
            // An item without group children gets null groups rather than an empty array, and
            // toString writes such an item as a self-closing element.
            if (gl.getLength() > 0) {
                groups = new String[gl.getLength()];
                for (int j = 0; j < groups.length; j++) {
                    groups[j] = gl.item(j).getTextContent();
                }
            }
            // The name attribute is checked for presence so a missing name stays null and is not
            // written back out.
            String name = e.hasAttribute("name") ? e.getAttribute("name") : null;
            // When the input repeats a JID, the later item replaces the earlier one but keeps the
            // earlier one's place in the order.
            updateRoster(new RosterItem(e.getAttribute("jid"), name, groups));
        }
    }

    /**
     * Adds the item, or replaces the one with the same JID.
     */
    public synchronized void updateRoster(RosterItem item) {
        items.put(item.getJID(), item);
    }

    public synchronized void removeItem(String jid) {
        items.remove(jid);
    }

    public synchronized int size() {
        return items.size();
    }

    /**
     * @return a copy of the items, as RosterItem
     */
    public synchronized Collection getItems() {
        return new Vector(items.values());
    }

    /**
     * Adds the items of other whose JID this roster does not hold yet.
     */
    public synchronized void merge(RosterDocument other) {
        // Iterates a copy of other's items, taken under other's lock, while this roster's lock is
        // held for the lookups and inserts.
        Iterator i = other.getItems().iterator();
        while (i.hasNext()) {
            RosterItem item = (RosterItem) i.next();
            // Items already present win: if both rosters hold a@x, this roster's name and groups
            // are kept.
            if (!items.containsKey(item.getJID())) {
                items.put(item.getJID(), item);
            }
        }
    }

    public void write(OutputStream os) throws IOException {
        // Flushes but does not close the stream, which stays the caller's to close.
        os.write(toString().getBytes("UTF-8"));
        os.flush();
    }

    public synchronized String toString() {
        StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        b.append("<query xmlns=\"jabber:iq:roster\">\n");
        Iterator i = items.values().iterator();
        while (i.hasNext()) {
            RosterItem item = (RosterItem) i.next();
            // The JID, the name and each group text are passed through HtmlUtility.escape before
            // being placed in attributes or element text.
            b.append("  <item jid=\"").append(HtmlUtility.escape(item.getJID())).append('"');
            if (item.getName() != null) {
                b.append(" name=\"").append(HtmlUtility.escape(item.getName())).append('"');
            }
            String[] groups = item.getGroups();
            if (groups == null || groups.length == 0) {
                b.append("/>\n");
                continue;
            }
            b.append('>');
            for (int j = 0; j < groups.length; j++) {
                b.append("<group>").append(HtmlUtility.escape(groups[j])).append("</group>");
            }
            b.append("</item>\n");
        }
        b.append("</query>\n");
        return b.toString();
    }
}
