package com.meltatra.im.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.html.HTML;

/**
 * Static helpers for the HTML of chat messages: escaping, links, images,
 * font tags and cutting out the body or the first paragraph.
 */
public final class HtmlUtility
{
    /** Point sizes of the HTML font sizes 1 to 7. */
    private static final int[] POINTS = { 8, 10, 12, 14, 18, 24, 36 };

    /**
     * Group 1 is the tag up to the value and group 2 the value itself. The lookahead rejects
     * numbers of five or more digits, and a pt or px unit is matched so that the rewrite drops it.
     */
    private static final Pattern FONT_SIZE = Pattern.compile(
        "(<font\\b[^>]*?\\bsize\\s*=\\s*[\"']?)(\\d{1,4})(?!\\d)(?:pt|px)?", Pattern.CASE_INSENSITIVE);

    /**
     * The first prefix that matches, in this order, sets the minimum URL length in linkLength.
     */
    private static final String[] LINK_STARTS = { "http://", "https://", "ftp://", "mailto:", "www." };

    private HtmlUtility()
    {
    }

    /** Escapes & < > " and ' ; null gives "". */
    public static String escape(String text)
    {
        if (text == null) return "";
        StringBuffer out = new StringBuffer(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
                case '&' : out.append("&amp;"); break;
                case '<' : out.append("&lt;"); break;
                case '>' : out.append("&gt;"); break;
                case '"' : out.append("&quot;"); break;
                case '\'' : out.append("&#39;"); break;
                default : out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Wraps the URLs in the text of html (not inside tags or links) in
     * &lt;a href&gt; links; "www." links get "http://".
     */
    public static String convertLinks(String html)
    {
        if (html == null) return null;
        String lower = html.toLowerCase();
        StringBuffer sb = new StringBuffer(html.length());
        boolean inAnchor = false;
        int i = 0;
        while (i < html.length()) {
            if (html.charAt(i) == '<') {
                int end = html.indexOf('>', i);
                // An unclosed '<' runs to the end of the text, which is then copied as one tag.
                if (end == -1) end = html.length() - 1;
                String tag = lower.substring(i, end + 1);
                // Inside an anchor opened by "<a " or "<a>", no links are added until a tag
                // starting "</a".
                if (tag.startsWith("<a ") || tag.equals("<a>")) inAnchor = true;
                else if (tag.startsWith("</a")) inAnchor = false;
                sb.append(html.substring(i, end + 1));
                i = end + 1;
                continue;
            }
            int len = inAnchor ? 0 : linkLength(html, lower, i);
            if (len > 0) {
                String url = html.substring(i, i + len);
                String href = lower.startsWith("www.", i) ? "http://" + url : url;
                sb.append("<a href=\"").append(href).append("\">").append(url).append("</a>");
                i += len;
            } else {
                sb.append(html.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    /** Maps point sizes (above 7) in &lt;font size&gt; to HTML sizes 1 to 7. */
    public static String fixFontSizes(String html)
    {
        // Values 1 to 7 are taken as HTML sizes and kept. For example, size="14pt" becomes
        // size="4".
        return mapFontSizes(html, 8);
    }

    /** Maps the editor's &lt;font size&gt; values in points to HTML sizes; HTML sizes 1 to 7 stay. */
    public static String convertRTFFontSizesToHTML(String html)
    {
        // Uses the same mapping as fixFontSizes.
        return fixFontSizes(html);
    }

    /**
     * {text before and inside the first tag element, text after it}, or null
     * if html has no such element.
     */
    public static String[] splitFirstParagraph(String html, HTML.Tag tag)
    {
        if (html == null) return null;
        String lower = html.toLowerCase();
        String name = tag.toString().toLowerCase();
        int open = lower.indexOf("<" + name);
        while (open != -1) {
            int after = open + name.length() + 1;
            // Requires '>' or whitespace after the name, so looking for <p skips <pre.
            if (after < lower.length() && (lower.charAt(after) == '>' || Character.isWhitespace(lower.charAt(after)))) {
                break;
            }
            open = lower.indexOf("<" + name, after);
        }
        if (open == -1) return null;
        int start = html.indexOf('>', open) + 1;
        // A start tag without '>' counts as no element.
        if (start == 0) return null;
        // The closing tag must be written exactly "</name>", in any case.
        int close = lower.indexOf("</" + name + ">", start);
        String[] parts = new String[2];
        if (close == -1) {
            // Without a closing tag, everything after the start tag goes into the first part.
            parts[0] = html.substring(0, open) + html.substring(start);
            parts[1] = "";
        } else {
            parts[0] = html.substring(0, open) + html.substring(start, close);
            // name.length() + 3 skips "</", the name and ">". For example, "<p>Hi</p>rest" gives
            // {"Hi", "rest"}.
            parts[1] = html.substring(close + name.length() + 3);
        }
        return parts;
    }

    public static String createImageTag(String url, String alt)
    {
        // Both values are escaped; a null url or alt gives an empty attribute.
        return "<img src=\"" + escape(url) + "\" alt=\"" + escape(alt) + "\">";
    }

    /** Replaces every occurrence of find in text by repl. */
    public static String substitute(String text, String find, String repl)
    {
        return StringUtility.substitute(text, find, repl);
    }

    /** The trimmed content of the &lt;body&gt; element, or html itself if it has none. */
    public static String getBody(String html)
    {
        if (html == null) return null;
        String lower = html.toLowerCase();
        int body = lower.indexOf("<body");
        if (body == -1) return html;
        int start = html.indexOf('>', body) + 1;
        if (start == 0) return html;
        int end = lower.lastIndexOf("</body");
        // If "</body" is missing or comes before the content, the content runs to the end of the
        // text.
        if (end < start) end = html.length();
        return html.substring(start, end).trim();
    }

    /** An opening &lt;font&gt; tag of the RGB color and the size; the caller closes it. */
    public static String getFontColor(int color, String size)
    {
        // OR-ing in 0x1000000 forces seven hex digits, and the first is dropped. So 0xFF gives
        // "0000ff", and any alpha byte is ignored.
        String hex = Integer.toHexString(0x1000000 | (color & 0xFFFFFF)).substring(1);
        return "<font color=\"#" + hex + "\" size=\"" + size + "\">";
    }

    private static int linkLength(String html, String lower, int i)
    {
        // A URL must start at a word boundary, so "xwww.a.b" is not linked.
        if (i > 0 && Character.isLetterOrDigit(html.charAt(i - 1))) return 0;
        int prefix = 0;
        for (int k = 0; k < LINK_STARTS.length && prefix == 0; k++) {
            if (lower.startsWith(LINK_STARTS[k], i)) prefix = LINK_STARTS[k].length();
        }
        if (prefix == 0) return 0;
        int end = i;
        while (end < html.length() && " \t\r\n<>\"'".indexOf(html.charAt(end)) == -1) end++;
        while (end > i && ".,;:!?)".indexOf(html.charAt(end - 1)) != -1) end--;
        return (end - i > prefix) ? end - i : 0;
    }

    private static String mapFontSizes(String html, int minPoints)
    {
        if (html == null) return null;
        Matcher m = FONT_SIZE.matcher(html);
        StringBuffer sb = new StringBuffer(html.length());
        int last = 0;
        while (m.find()) {
            int pt = Integer.parseInt(m.group(2));
            // Values below minPoints are left as they are, unit included, because the next copy
            // starts at last.
            if (pt < minPoints) continue;
            int size = 1;
            while (size < POINTS.length && POINTS[size - 1] < pt) size++;
            // Takes the smallest size whose point value is at least pt, capped at 7: 14 gives 4, 9
            // gives 2 and 100 gives 7.
            sb.append(html.substring(last, m.start())).append(m.group(1)).append(size);
            last = m.end();
        }
        sb.append(html.substring(last));
        return sb.toString();
    }
}
