package com.sun.comclient.calendar.socs;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.fortuna.ical4j.data.ContentHandler;
import net.fortuna.ical4j.data.DefaultContentHandler;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the calendar server's text for SOCSEvent and SOCSTodo, not a type of the SDK they
 * stand in for: its XML (the caller passes only text that starts as XML). Each element named like a
 * component (EVENT or VEVENT, TODO, ALARM, TIMEZONE, STANDARD, DAYLIGHT, JOURNAL, FREEBUSY,
 * any case) is that component, elements that hold other elements outside a component are
 * passed through, and every other element is a property: its name the property's, its text
 * the value, its attributes the parameters. ical4j builds the calendar, with local
 * date-times that have no TZID (outside VTIMEZONE) turned into UTC from the given time zone,
 * and VERSION 2.0 and a PRODID added when the text has none.
 */
final class SOCSParser implements ContentHandler {
    private static final String[] COMPONENTS = { "VEVENT", "VTODO", "VALARM", "VTIMEZONE", "STANDARD",
            "DAYLIGHT", "VJOURNAL", "VFREEBUSY" };

    private ContentHandler to;
    private SimpleDateFormat local = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    private SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    private int depth;
    private int inTimeZone;
    private boolean tzid;
    private boolean version;
    private boolean prodid;

    private SOCSParser(ContentHandler to, TimeZone tz) {
        this.to = to;
        local.setTimeZone(tz);
        local.setLenient(false);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns a calendar holding the first component of that name and the time zones, or null
     * when the text has no such component.
     */
    static Calendar parse(Reader in, TimeZone tz, String name) throws Exception {
        final Calendar[] built = new Calendar[1];
        SOCSParser h = new SOCSParser(new DefaultContentHandler(new Consumer() {
            public void accept(Object c) {
                built[0] = (Calendar) c;
            }
        }, TimeZoneRegistryFactory.getInstance().createRegistry()), tz);
        DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        b.setErrorHandler(new DefaultHandler());
        Element root = b.parse(new InputSource(in)).getDocumentElement();
        h.startCalendar();
        h.xml(root, false);
        h.endCalendar();
        Component found = null;
        List keep = new ArrayList();
        Iterator i = built[0].getComponents().iterator();
        while (i.hasNext()) {
            Component c = (Component) i.next();
            if (c.getName().equals("VTIMEZONE")) {
                keep.add(c);
            } else if (found == null && c.getName().equals(name)) {
                found = c;
                keep.add(c);
            }
        }
        return found == null ? null : new Calendar(built[0].getPropertyList(), new ComponentList(keep));
    }

    private void xml(Element parent, boolean inComponent) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element)) {
                continue;
            }
            Element e = (Element) children.item(i);
            String name = e.getTagName().substring(e.getTagName().indexOf(':') + 1).toUpperCase();
            String component = null;
            for (int n = 0; n < COMPONENTS.length; n++) {
                if (COMPONENTS[n].equals(name) || COMPONENTS[n].equals("V" + name)) {
                    component = COMPONENTS[n];
                }
            }
            if (component != null) {
                startComponent(component);
                xml(e, true);
                endComponent(component);
            } else if (!inComponent && e.getElementsByTagName("*").getLength() > 0) {
                xml(e, false);
            } else {
                startProperty(name);
                NamedNodeMap attrs = e.getAttributes();
                for (int n = 0; n < attrs.getLength(); n++) {
                    Node a = attrs.item(n);
                    if (!a.getNodeName().startsWith("xmlns")) {
                        parameter(a.getNodeName().toUpperCase(), a.getNodeValue());
                    }
                }
                // ical4j unescapes text values; a backslash in XML is a backslash
                propertyValue(e.getTextContent().trim().replace("\\", "\\\\"));
                endProperty(name);
            }
        }
    }

    public void startCalendar() {
        to.startCalendar();
    }

    public void endCalendar() throws java.io.IOException {
        if (!version) {
            startProperty("VERSION");
            propertyValue("2.0");
            endProperty("VERSION");
        }
        if (!prodid) {
            startProperty("PRODID");
            propertyValue("-//Instant Messaging//calendar stand-in//EN");
            endProperty("PRODID");
        }
        to.endCalendar();
    }

    public void startComponent(String name) {
        depth++;
        if (name.equals("VTIMEZONE")) {
            inTimeZone++;
        }
        to.startComponent(name);
    }

    public void endComponent(String name) {
        depth--;
        if (name.equals("VTIMEZONE")) {
            inTimeZone--;
        }
        to.endComponent(name);
    }

    public void startProperty(String name) {
        tzid = false;
        if (depth == 0) {
            version |= name.equalsIgnoreCase("VERSION");
            prodid |= name.equalsIgnoreCase("PRODID");
        }
        to.startProperty(name);
    }

    public void parameter(String name, String value) {
        tzid |= name.equalsIgnoreCase("TZID");
        to.parameter(name, value);
    }

    public void propertyValue(String value) {
        if (!tzid && inTimeZone == 0 && value.matches("\\d{8}T\\d{6}")) {
            try {
                value = utc.format(local.parse(value));
            } catch (java.text.ParseException e) {
                // not a date-time after all: kept as it is
            }
        }
        to.propertyValue(value);
    }

    public void endProperty(String name) {
        to.endProperty(name);
    }
}
