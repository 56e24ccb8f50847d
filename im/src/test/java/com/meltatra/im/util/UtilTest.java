/*
 * Unit checks for the util helpers: wildcard matching with and without case, host:port parsing
 * with a default port, HTML escaping and link conversion, the Worker pool before and after stop,
 * and the address helpers with their quoting of special characters. Every wait in the worker test
 * is bounded by a latch timeout, so a broken pool fails instead of hanging.
 */
package com.meltatra.im.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Tests of the com.meltatra.im.util helpers.
 */
class UtilTest
{
    @Test
    void wildCardPattern()
    {
        // "de*ign*" matches "design team": "de" at the start, any run up to "ign", then anything.
        WildCardPattern p = new WildCardPattern("de*ign*");
        assertTrue(p.match("design team"));
        // match is case sensitive, so the capital D fails here and only matchIgnoreCase accepts
        // it.
        assertFalse(p.match("Design team"));
        assertTrue(p.matchIgnoreCase("Design Team"));
        assertFalse(p.match("dev"));
        assertTrue(new WildCardPattern("*room").match("chatroom"));
        // "a*a" needs a leading and a trailing a, and a single "a" cannot supply both.
        assertFalse(new WildCardPattern("a*a").match("a"));
        // A null pattern matches any string.
        assertTrue(new WildCardPattern(null).match("anything"));
        // A pattern with no star has filter type 4; adding a star changes the type.
        assertEquals(4, new WildCardPattern("lobby").getFilterType());
        assertNotEquals(4, new WildCardPattern("lob*").getFilterType());
    }

    @Test
    void hostPort() throws Exception
    {
        // An explicit port overrides the default 9909.
        HostPort hp = new HostPort("im.example.com:5222", 9909);
        assertEquals("im.example.com", hp.getHostName());
        assertEquals(5222, hp.getPort());
        hp = new HostPort("127.0.0.1", 9909);
        assertEquals(9909, hp.getPort());
        assertEquals("127.0.0.1", hp.getHost().getHostAddress());
        // An empty host before the colon gives a null host name, but the port is still read.
        hp = new HostPort(":25", 389);
        assertNull(hp.getHostName());
        assertEquals(25, hp.getPort());
        // An unparsable port "x" falls back to the default 389.
        assertEquals(389, new HostPort("ldap:x", 389).getPort());
    }

    @Test
    void htmlEscapeAndLinks()
    {
        // The apostrophe is escaped numerically as &#39;, and the others use named entities.
        assertEquals("&lt;b&gt; &amp; &quot;x&quot; &#39;", HtmlUtility.escape("<b> & \"x\" '"));
        assertEquals("", HtmlUtility.escape(null));
        // The trailing period stays outside both the href and the link text.
        assertEquals("see <a href=\"http://a.org/x?y=1\">http://a.org/x?y=1</a>.",
                HtmlUtility.convertLinks("see http://a.org/x?y=1."));
        assertEquals("<a href=\"http://www.a.org\">www.a.org</a>", HtmlUtility.convertLinks("www.a.org"));
        // URLs already inside an attribute or an anchor are left alone, and "awww.c" does not
        // count as a www start.
        String untouched = "<img src=\"http://a.org/s.gif\"> <a href=\"http://b.org\">http://b.org</a> awww.c";
        assertEquals(untouched, HtmlUtility.convertLinks(untouched));
    }

    @Test
    void workerRunsQueuedWork() throws Exception
    {
        // Five runnables are queued, and only the last passes true as the second argument.
        Worker w = new Worker(1, 3);
        final CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            w.addRunnable(new Runnable() {
                public void run() {
                    done.countDown();
                }
            }, i == 4);
        }
        // All five must run within 5 s for the latch to reach zero.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        w.stop();
        final CountDownLatch after = new CountDownLatch(1);
        w.addRunnable(new Runnable() {
            public void run() {
                after.countDown();
            }
        });
        // After stop, newly added work must not run within 300 ms.
        assertFalse(after.await(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void addressHelpers()
    {
        assertEquals("joe", StringUtility.getLocalPartFromAddress("joe@corp.com"));
        assertEquals("joe", StringUtility.getLocalPartFromAddress("joe"));
        assertEquals("corp.com", StringUtility.getDomainFromAddress("joe@corp.com", "x"));
        assertEquals("x", StringUtility.getDomainFromAddress("joe", "x"));
        assertEquals("joe@corp.com", StringUtility.appendDomainToAddress("joe", "corp.com"));
        assertEquals("joe@a.com", StringUtility.appendDomainToAddress("joe@a.com", "corp.com"));
        assertEquals("joe", StringUtility.appendDomainToAddress("joe", ""));
        // The uid holds a space, @, colon, slash and percent, the characters the quoting is
        // checked against.
        String uid = "j doe@x:1/2%";
        String quoted = StringUtility.quoteSpecialCharacters(uid);
        // The quoted form has no @, so appending a domain and taking the local part returns it
        // unchanged.
        assertEquals(-1, quoted.indexOf('@'));
        assertEquals(quoted, StringUtility.getLocalPartFromAddress(StringUtility.appendDomainToAddress(quoted, "corp.com")));
        assertEquals(uid, StringUtility.unquoteSpecialCharacters(quoted));
        // "50%" is not a complete escape, so unquoting leaves it as it is.
        assertEquals("50%", StringUtility.unquoteSpecialCharacters("50%"));
    }
}
