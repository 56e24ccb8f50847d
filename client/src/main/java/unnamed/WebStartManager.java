/*
 * Static helpers over the JNLP BasicService that return the launch codebase and open a URL in the
 * browser, plus a property table kept in one static Properties object.
 */
package unnamed;

import java.net.URL;
import java.util.Properties;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;

public class WebStartManager
{
	// Constants
	private static final String FILE_URL_TRIPLE_SLASH = "file:///";
	private static final String FILE_URL_SINGLE_SLASH = "file:/";
	private static Properties properties = new Properties();
	
	public static final URL getCodeBase()
	{
		// The URL stays null when the service lookup fails, for example outside a Web Start
		// launch; the exception is only printed.
		URL url = null;
		try
		{
        	BasicService bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
        	url = bs.getCodeBase();
        }
        catch(Exception e)
		{
			e.printStackTrace();
		}
		return url;
	}
	
	
	public static final void showURL(String aUrl)
	{
    	try
    	{
    		ClientConfig.debug("WebStartManager.showURL(): url: " + aUrl);
			// Get the jnlp basic service
			BasicService bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");

			// A malformed string throws MalformedURLException, which is caught below and printed
			// to standard error, just like a lookup failure.
			URL url = new URL(aUrl);
			// Invoke showDocument passing in your URL
			bs.showDocument(url);
    	} 
    	catch( Exception e ) 
    	{
	    	System.err.println(e);
    	}    	
	}
	
	public static final void setProperty(String propName, String propValue)
	{
		properties.put(propName, propValue);
	}

	public static final String getProperty(String propName)
	{
		// Returns null for an unknown name; the cast assumes values were stored through
		// setProperty.
		return (String) properties.get(propName);
	}
}
