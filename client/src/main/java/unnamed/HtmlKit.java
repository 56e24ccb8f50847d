/*
 * Sets up an HTML editor kit whose default stylesheet has the top margin removed from the
 * paragraph style and, when it is found on the classpath, a bundled chat stylesheet merged in.
 * Every kit returns the same shared view factory.
 */
package unnamed;

import java.net.URL;
import java.util.Enumeration;

import javax.swing.text.StyleContext;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/** * Extension of HTMLEditorKit to support our stylesheet
 */
public class HtmlKit extends HTMLEditorKit {

    //
    // Private data member(s)
    //

    private static ViewFactory viewFactory = new HtmlViewFactory(); 


    //
    // Constructor(s)
    //


  /** *Constructor */
    public HtmlKit() {
	super();

	StyleSheet styleSheet = getStyleSheet();

	// remove the margin-top attribute from the paragraph style
	String marginTop = "margin-top";
	StyleContext.NamedStyle specialPara =
	    (StyleContext.NamedStyle)styleSheet.getStyle("p");
	if (specialPara != null) {
	    // Attribute names are matched by their string form, so any key whose text is margin-top is
	    // removed from the p style.
	    Enumeration e = specialPara.getAttributeNames();
	    while (e.hasMoreElements()) {
		Object css = e.nextElement();
		if (marginTop.compareTo(css.toString()) == 0) {
		    specialPara.removeAttribute(css);
		}
	    }
	}
	URL styleSheetURL = 
	    getClass().getResource("/com/sun/im/desktop/brand/chat-styles.css");
	
	// eat the style sheet
	if (styleSheetURL != null) {
	   StyleSheet importedSheet = new StyleSheet();
	   // The chat rules are loaded into a sheet of their own and then added to the kit's sheet, so
	   // they join the default rules.
	   importedSheet.importStyleSheet(styleSheetURL);
	   styleSheet.addStyleSheet(importedSheet);
	}
	else {
	    System.err.println("IMHTMLEditorKit.<init>: Could not load stylesheet");
	}
	
	setStyleSheet(styleSheet);
    }
	
	/**
	 * @overrides HTMLEditorKit.getViewFactory
	 */
    public final ViewFactory getViewFactory() {

    	// One static factory is shared by every instance of this kit.
    	return (viewFactory);
    }

    
}
