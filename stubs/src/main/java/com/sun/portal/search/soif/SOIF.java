package com.sun.portal.search.soif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the portal search SDK's SOIF record (Summary Object Interchange Format): a schema
 * name, a URL and attributes, each holding values at numbered positions. Its text is
 * "@SCHEMA { url", then one line "name{length}:&lt;tab&gt;value" for each value, the length counting
 * the value's UTF-8 bytes and the value at position n above 0 named "name-n", then "}".
 * Attribute names match ignoring case.
 */
public class SOIF {
    private String schema;
    private String url;
    // attribute names as first inserted, in that order
    private Vector names = new Vector();
    // lower-case attribute name -> Vector of values by position
    private Hashtable values = new Hashtable();

    public SOIF(String schema, String url) {
        this.schema = schema;
        this.url = url;
    }

    public String getSchemaName() {
        return schema;
    }

    public String getURL() {
        return url;
    }

    public void insert(String name, String value) {
        insert(name, value, 0);
    }

    /**
     * Sets the value at the given position of the attribute, replacing the one there.
     */
    public void insert(String name, String value, int index) {
        String key = name.toLowerCase();
        Vector v = (Vector) values.get(key);
        if (v == null) {
            v = new Vector();
            values.put(key, v);
            names.add(name);
        }
        if (v.size() <= index) {
            v.setSize(index + 1);
        }
        v.set(index, value);
    }

    public boolean contains(String name) {
        return values.containsKey(name.toLowerCase());
    }

    public String getValue(String name) {
        return getValue(name, 0);
    }

    /**
     * Returns null when the attribute has no value at that position.
     */
    public String getValue(String name, int index) {
        Vector v = (Vector) values.get(name.toLowerCase());
        if (v == null || index >= v.size()) {
            return null;
        }
        return (String) v.get(index);
    }

    /**
     * Replaces, for each attribute of the other record, all values of that attribute here by
     * the other's; attributes the other lacks are kept.
     */
    public void merge(SOIF other) {
        for (int i = 0; i < other.names.size(); i++) {
            String name = (String) other.names.get(i);
            String key = name.toLowerCase();
            if (!values.containsKey(key)) {
                names.add(name);
            }
            values.put(key, new Vector((Vector) other.values.get(key)));
        }
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out);
        return out.toByteArray();
    }

    void write(OutputStream out) throws IOException {
        out.write(toString().getBytes(StandardCharsets.UTF_8));
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append('@').append(schema).append(" { ").append(url).append('\n');
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            Vector v = (Vector) values.get(name.toLowerCase());
            for (int n = 0; n < v.size(); n++) {
                String value = (String) v.get(n);
                if (value == null) {
                    continue;
                }
                s.append(name);
                if (n > 0) {
                    s.append('-').append(n);
                }
                s.append('{').append(value.getBytes(StandardCharsets.UTF_8).length).append("}:\t");
                s.append(value).append('\n');
            }
        }
        s.append("}\n");
        return s.toString();
    }
}
