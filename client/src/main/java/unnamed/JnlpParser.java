package unnamed;

import com.meltatra.im.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JnlpParser
{
	private Collection arguments;
	private String imRoot;
	private String spec;
	private String server;
	private String codebase;
	private String helpCodebase;
	private String hrefPrefix;
	

	public final Collection getArguments()
	{
		return arguments;
	}

	public final void addArgument(String arg)
	{
		arguments.add(arg);
	}
	
	public final void setImRoot(String arg)
	{
		imRoot = arg;
	}

	public final void setSpec(String arg)
	{
		spec = arg;
	}

	public final void setServer(String arg)
	{
		server = arg;
	}

	public final void setCodebase(String arg)
	{
		codebase = arg;
	}
	
	public final void setHelpCodebase(String arg)
	{
		helpCodebase = arg;
	}
        
	public final void setHrefPrefix(String arg)
	{
		hrefPrefix = arg;
	}

	public final String getSpec()
	{
		return spec;
	}
        
	public final String getHrefPrefix()
	{
		return hrefPrefix;
	}

	public final String getCodebase()
	{
		return codebase;
	}
	
	public final String getHelpCodebase()
	{
		return helpCodebase;
	}

	public final String getServer()
	{
		return server;
	}
	
	public final void resetImRoot(String arg)
	{
		imRoot = arg;
	}
	
	public final void parseDocument(Document document)
	{
		// get the jnlp element
		 Element element = document.getDocumentElement();
		 // get codebase
		 String codebase = element.getAttribute("codebase");
		 setCodebase(codebase);
		 // get spec of jnlp element
	         String spec = (element).getAttribute("spec");
		 setSpec(spec);
                 String href = (element).getAttribute("href");
                 
                 // The prefix is the text before the first "/" in href; with no slash it stays
                 // unset.
                 int index = href.indexOf("/");
                 String hrefPrefix = null;
                 if (index!= -1)
                     hrefPrefix = href.substring(0, index);
                 if(hrefPrefix != null)
		     setHrefPrefix(hrefPrefix);
		 NodeList nodes = document.getElementsByTagName("argument");
		 // iterate over the nodes
		 for (int i = 0; i < nodes.getLength(); i++)
		 {
			Node node = nodes.item(i);
			// Assumes each argument element has a child text node; an empty element throws.
			String args = node.getChildNodes().item(0).getNodeValue();
			// check if base node is server or help_codebase
		 	if (args.indexOf("server=") != -1)
		 	{
				// extract the server name
		 		String serverName = args.substring(args.indexOf("=") + 1);
		 		// set server name
				setServer(serverName);
		 	}
		 	else if(args.indexOf("help_codebase=")!= -1)
			{
				// Stores the whole "help_codebase=..." string, including the key.
				String helpCodebase = args;
				setHelpCodebase(helpCodebase);
			}
			else
			{
				System.out.println("not a server argument neither helpcode");
			}
          	}// for
        }// end parseDocument
  

	public static final void main(String[] args)
	{
		 // check for arguemnts
		 if (args.length <2)
		 {
			System.out.println("Usage: java -cp jaxp.jar:imnet.jar:msgrinstall.jar JnlpParser  IMDocRoot locale");
			return;
		 }
		 // get the file path
		 String imRootDir = args[0];
		 // get locale
		 String locale = args[1];
		 // build locale specific dir path
		 StringBuffer localeDirSb = new StringBuffer(imRootDir);
		 localeDirSb.append(File.separator);
		 localeDirSb.append(locale);
		 String localeDir = localeDirSb.toString();
		 // parse jnlp file and store values in JnlpParser instance
		 JnlpParser jnlpParser = null;
		 // Always reads the "en" im.jnlp, whatever the locale, and may return null when parsing
		 // fails.
		 jnlpParser = parseJnlp(imRootDir);
		 // now generate html and jnlp file
		 generateFiles(jnlpParser, imRootDir, locale);
        }// end main
		
	public static final JnlpParser parseJnlp(String im_root_dir)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(false);
		DocumentBuilder builder = null;
		Document document = null;
		// jnpl parser for the directory
		JnlpParser jnlpParser = null;
		// build dir path till the en dir
		StringBuffer enDir = new StringBuffer(im_root_dir);
		enDir.append(File.separator);
		enDir.append("en");
		try
		{
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// get document builder
			builder = factory.newDocumentBuilder();
			// parse the jnlp file and create a doucment out of it
			// get codebase and the server from this document
			document = builder.parse(new File(enDir + File.separator + "im.jnlp"));
			// now create a jnlpParser  object and store the codebase and server value in it
			jnlpParser = new JnlpParser();
			jnlpParser.parseDocument(document);
		}
		catch(SAXException e)
		{
			System.out.println("Error while parsing the jnlp document");
			e.printStackTrace();
		}
		catch(ParserConfigurationException e)
		{
			System.out.println("Error while parsing the jnlp document");
			e.printStackTrace();
		}
		catch(IOException e)
		{
			System.out.println("Error in opening the file" + enDir);
			e.printStackTrace();
		}
		return jnlpParser;
	}// end parseJnlp


	/**
	 * Fills the four locale templates with locale, server, codebase and usessl=true. Throws
	 * NullPointerException if jnlpParser is null. The first IOException stops the remaining files
	 * from being written.
	 */
	public static final void generateFiles(JnlpParser jnlpParser, String imRootDir, String locale)
	{
		// im_root_dir/locale
		StringBuffer localeDirBuf = new StringBuffer(imRootDir);
		localeDirBuf.append(File.separator);
		localeDirBuf.append(locale);
		String localeDir = localeDirBuf.toString();
		String codebase = jnlpParser.getCodebase();
		String serverName = jnlpParser.getServer();
		System.out.println("codebase = " + codebase);		
		System.out.println("server = " + serverName);
		System.out.println("locale = " + locale);
		HashMap langPropertyValuesMap = new HashMap();
		langPropertyValuesMap.put("INSERT_LOCALE_HERE", locale);		
		langPropertyValuesMap.put("INSERT_SERVER_HERE", serverName);		
		langPropertyValuesMap.put("INSERT_CODEBASE_HERE", codebase);
		langPropertyValuesMap.put("INSERT_USESSL_HERE", "true");		
		File srcFile = null;
		File destFile = null;
		try {
			// first create im.jnlp file
			srcFile = new File(localeDir + File.separator + "im.jnlp.template");
			destFile = new File(localeDir + File.separator + "im.jnlp");
			FileUtility.findReplace(srcFile, destFile, langPropertyValuesMap, null, "ISO-8859-1");
			// create imssl.jnlp file
			srcFile = new File(localeDir + File.separator + "imssl.jnlp.template");
			destFile = new File(localeDir + File.separator + "imssl.jnlp");
			FileUtility.findReplace(srcFile, destFile, langPropertyValuesMap, null, "ISO-8859-1");
			// then create html files
	
			// create html files		
			srcFile = new File(localeDir + File.separator + "im.html.template");
			destFile = new File(localeDir + File.separator + "im.html");
			FileUtility.findReplace(srcFile, destFile, langPropertyValuesMap, null, "ISO-8859-1");
			
			srcFile = new File(localeDir + File.separator + "imssl.html.template");
			destFile = new File(localeDir + File.separator + "imssl.html");
			FileUtility.findReplace(srcFile, destFile, langPropertyValuesMap, null, "ISO-8859-1");
			}
		catch (IOException ioe)
		{
			System.out.println("Error in opening the file " + srcFile + " " + destFile);
			ioe.printStackTrace();
		}
	}// generate files


}// end class JnlpParser
