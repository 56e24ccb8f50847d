package unnamed;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The views HtmlKit creates: those of HTMLEditorKit, whose image views take the images that
 * HTMLDocumentLoader keeps in memory from the document's image cache.
 */
public class HtmlViewFactory extends HTMLEditorKit.HTMLFactory
{
}
