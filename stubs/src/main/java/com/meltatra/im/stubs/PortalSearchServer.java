package com.meltatra.im.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.portal.search.soif.SOIF;
import com.sun.portal.search.soif.SOIFInputStream;
import com.sun.portal.search.soif.SOIFOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stand-in for the portal search server that IMPSArchive submits its resource descriptions to
 * (iim_arch.portal.search): an HTTP endpoint on the loopback address that keeps SOIF records in
 * memory, one store for each submit-database.
 * <p>
 * A POST carries an RDMHEADER record (rdm-type rd-submit-request), a Request record
 * (submit-operation update or delete) and the records. An update merges each record's
 * attributes into the stored record of its URL, which a new URL creates; a delete removes the
 * URLs. The reply is an RDMHEADER record (rdm-type rd-submit-response) followed, for an update,
 * by the stored records of the URLs sent; a request it cannot read gets an RDMHEADER with
 * rdm-error-message alone. A GET returns every stored record.
 */
public class PortalSearchServer implements HttpHandler {
    private HttpServer server;
    // submit-database name ("" when none is given) -> Hashtable of URL -> SOIF
    private Hashtable databases = new Hashtable();

    public PortalSearchServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        SOIFOutputStream out = new SOIFOutputStream(reply);
        if (exchange.getRequestMethod().equalsIgnoreCase("POST")) {
            try {
                submit(new SOIFInputStream(exchange.getRequestBody()), out);
            } catch (IOException e) {
                reply.reset();
                SOIF error = new SOIF("RDMHEADER", "-");
                error.insert("rdm-error-message", e.getMessage());
                out.write(error);
            }
        } else {
            Enumeration e = databases.elements();
            while (e.hasMoreElements()) {
                Enumeration records = ((Hashtable) e.nextElement()).elements();
                while (records.hasMoreElements()) {
                    out.write((SOIF) records.nextElement());
                }
            }
        }
        byte[] bytes = reply.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream body = exchange.getResponseBody();
        body.write(bytes);
        body.close();
    }

    private void submit(SOIFInputStream in, SOIFOutputStream out) throws IOException {
        SOIF header = in.readSOIF();
        if (header == null || !header.getSchemaName().equalsIgnoreCase("RDMHEADER")
                || !"rd-submit-request".equals(header.getValue("rdm-type"))) {
            throw new IOException("not an rd-submit-request");
        }
        SOIF request = in.readSOIF();
        String op = request == null ? null : request.getValue("submit-operation");
        if (!"update".equals(op) && !"delete".equals(op)) {
            throw new IOException("unknown submit-operation " + op);
        }
        String name = header.getValue("submit-database");
        if (name == null) {
            name = "";
        }
        Hashtable db = (Hashtable) databases.get(name);
        if (db == null) {
            db = new Hashtable();
            databases.put(name, db);
        }
        SOIF response = new SOIF("RDMHEADER", "-");
        response.insert("rdm-type", "rd-submit-response");
        out.write(response);
        SOIF rd;
        while ((rd = in.readSOIF()) != null) {
            if (op.equals("delete")) {
                db.remove(rd.getURL());
                continue;
            }
            SOIF stored = (SOIF) db.get(rd.getURL());
            if (stored == null) {
                stored = new SOIF(rd.getSchemaName(), rd.getURL());
                db.put(rd.getURL(), stored);
            }
            stored.merge(rd);
            out.write(stored);
        }
    }

    /**
     * Starts the stand-in on the loopback port given as the only argument.
     */
    public static void main(String[] args) throws IOException {
        PortalSearchServer s = new PortalSearchServer(Integer.parseInt(args[0]));
        System.out.println("Portal search stand-in on http://127.0.0.1:" + s.getPort() + "/");
    }
}
