/*
 * The first test builds a throwaway document root, runs JnlpParser on locale de and checks the
 * generated files. The second installs a fake JNLP service manager and checks that WebStartManager
 * goes through its BasicService.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Web Start: JnlpParser fills a locale's files from the document root in client/webstart,
 * and WebStartManager reaches the JNLP host's BasicService through javax.jnlp.
 */
class WebStartTest {

    @Test
    void jnlpParserFillsTheLocaleFilesFromTheEnglishJnlp(@TempDir Path root) throws Exception {
        // en holds the source JNLP and de holds the templates; JnlpParser is given the root and
        // the locale.
        Path en = Files.createDirectories(root.resolve("en")), de = Files.createDirectories(root.resolve("de"));
        String[] templates = {"im.jnlp.template", "imssl.jnlp.template", "im.html.template", "imssl.html.template"};
        for (int i = 0; i < templates.length; i++)
            Files.copy(Paths.get("webstart", "en", templates[i]), de.resolve(templates[i]));
        // localhost is replaced so that the host expected in the de files can be seen to come from
        // this en file.
        String jnlp = Files.readString(Paths.get("webstart", "en", "im.jnlp"));
        Files.writeString(en.resolve("im.jnlp"), jnlp.replace("localhost", "127.0.0.1"));

        JnlpParser.main(new String[] {root.toString(), "de"});

        String im = Files.readString(de.resolve("im.jnlp")), imssl = Files.readString(de.resolve("imssl.jnlp"));
        // The de files must carry the en host and ports with de in each path: im.jnlp, its SSL
        // counterpart with usessl=true, and both HTML pages linking to their JNLP.
        assertTrue(im.contains("codebase=\"http://127.0.0.1:8080/im\" href=\"de/im.jnlp\""), im);
        assertTrue(im.contains("<argument>server=127.0.0.1:9909</argument>"), im);
        assertTrue(im.contains("<argument>help_codebase=http://127.0.0.1:8080/im/de/help</argument>"), im);
        assertTrue(imssl.contains("href=\"de/imssl.jnlp\"") && imssl.contains("<argument>usessl=true</argument>"), imssl);
        assertTrue(Files.readString(de.resolve("im.html")).contains("<a href=\"http://127.0.0.1:8080/im/de/im.jnlp\">"));
        assertTrue(Files.readString(de.resolve("imssl.html")).contains("<a href=\"http://127.0.0.1:8080/im/de/imssl.jnlp\">"));
        // Each output file, named as its template without .template, must have no INSERT_
        // placeholder left.
        for (int i = 0; i < templates.length; i++)
            assertFalse(Files.readString(de.resolve(templates[i].replace(".template", ""))).contains("INSERT_"), templates[i]);
    }

    @Test
    void webStartManagerGoesThroughTheJnlpBasicService() throws Exception {
        final URL codebase = new URL("http://127.0.0.1:8080/im/");
        final List shown = new ArrayList();
        // Records each URL passed to showDocument. ArrayList.add returns true, so showDocument
        // reports success.
        final BasicService basic = new BasicService() {
            public URL getCodeBase() {
                return codebase;
            }

            public boolean isOffline() {
                return false;
            }

            public boolean showDocument(URL url) {
                return shown.add(url);
            }

            public boolean isWebBrowserSupported() {
                return true;
            }
        };
        // lookup answers only for javax.jnlp.BasicService and returns null for any other name.
        ServiceManager.setServiceManagerStub(new ServiceManagerStub() {
            public Object lookup(String name) {
                return "javax.jnlp.BasicService".equals(name) ? basic : null;
            }

            public String[] getServiceNames() {
                return new String[] {"javax.jnlp.BasicService"};
            }
        });

        // showURL must hand the exact URL to showDocument once, and getCodeBase must return the
        // stub's codebase.
        WebStartManager.showURL("http://127.0.0.1:8080/im/en/help/logon.html");
        assertEquals(List.of(new URL("http://127.0.0.1:8080/im/en/help/logon.html")), shown);
        assertEquals(codebase, WebStartManager.getCodeBase());
    }
}
