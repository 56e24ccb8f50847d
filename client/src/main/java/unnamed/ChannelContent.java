package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

/**
 * Content of a channel: type 0 when built from a TopicMsg, type 1 when built from a QueueMsg.
 */
public class ChannelContent {

	
	static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.util.util");

	/** Content type */
	protected int type = -1;

	/** Content body if Type is plain html */
	protected String html = bundle.getString("Empty");

	/** Message Subject if Type is plain html */
	protected String subject = "";

	/** Content images of an extended html message */
	protected Hashtable images = new Hashtable(1);

	/** Content files of an extended html message */
	protected Hashtable files = new Hashtable(1);
	
	/** Background Color of an extended html message */
	protected Color backgroundColor = Color.white;

	/** Refresh rate */
	protected long refreshRate = 75000L;

	/** Url if Type is plain url */
	protected URL url = null;

	/** posX position of the Channel */
	protected int posX= 0;

	/** posY position of the Channel */
	protected int posY= 0;

	/** Width of the Channel */
	protected int width = 600;

	/** Height of the Channel */
	protected int height = 165;

	/**
	 *  Constructs a new channel content from the specified message.
	 */
	public ChannelContent(TopicMsg aMsg) {
		this.type = 0;
		// The refresh rate comes from the message; applyMessage does not set it.
		this.refreshRate = aMsg.getRefreshRate();
		applyMessage(aMsg);
	}
	
	/**
	 *  Constructs a new channel content from the specified message.
	 */
	public ChannelContent(QueueMsg aMsg) {
		this.type = 1;
		// applyQueueMessage already stores the refresh rate, and the next line stores the same
		// value again.
		applyQueueMessage(aMsg);
		this.refreshRate = aMsg.getRefreshRate();
	}

	/**
	 *  Applies the specified message in this Channel content.
	 */
	public final void applyMessage(Message aMsg) {
		// The body type depends on the content type: a String for net/html, a Hashtable for
		// net/htmlex and net/urlex, and a URL for net/url. Any other content type leaves the
		// fields unchanged.
		String contentType = aMsg.getContentType();
		//construct channel content if needed
		if(contentType.equals("net/html")) {
			this.html = (String) aMsg.getBody();
			this.subject =aMsg.getSubject();
		}
		else if(contentType.equals("net/htmlex")) {
			Hashtable body = (Hashtable) aMsg.getBody();
			readHtmlBody(body);
			readFilesAndImages(body);
		}
		else if(contentType.equals("net/url")) {
			this.url = (URL) aMsg.getBody();
		}
		else if(contentType.equals("net/urlex")) {
			readUrl((Hashtable) aMsg.getBody());
		}
	}

		/**
	 *  Applies the specified message in this Channel content.
	 */
	public final void applyQueueMessage(QueueMsg aMsg) {
		this.refreshRate = aMsg.getRefreshRate();
		String contentType= aMsg.getContentType();
		
		//construct channel content if needed
		if(contentType.equals("net/html")) {
			this.html = (String) aMsg.getBody();
			this.subject =aMsg.getSubject();
		}
		else if(contentType.equals("net/htmlex")) {
			Hashtable body = (Hashtable) aMsg.getBody();
			// Queue content reads position and size here, while the background colour keeps its
			// white default.
			readPosition(body);
			readFilesAndImages(body);
			this.html = (String) body.get("BODY");
		}
		else if(contentType.equals("net/url")) {
			this.url = (URL) aMsg.getBody();
		}
		else if(contentType.equals("net/urlex")) {
			Hashtable body = (Hashtable) aMsg.getBody();
			readPosition(body);
			readUrl(body);
		}
	}
	
	/**
	 *  Reads the Position from the specified map in this Channel
	 */
	public final void readPosition(Hashtable aMap) {
		
		// All four keys must be present as decimal strings; parseInt throws on a missing or
		// non-numeric value.
		this.posX = Integer.parseInt((String) aMap.get("POSX"));
		this.posY  = Integer.parseInt((String) aMap.get("POSY"));
		this.width = Integer.parseInt((String) aMap.get("WIDTH"));
		this.height = Integer.parseInt((String) aMap.get("HEIGHT"));
			
	}

	public final int getHeight() {
		return this.height;
	}

	public final int getWidth() {
		return this.width;
	}
	public final int getPosX() {
		return this.posX;
	}
	public final int getPosY() {
		return this.posY;
	}

	/**
	 *  Reads the type entry from the specified map
	 */
	public final void readType(Hashtable aMap) {
		String aType = (String) aMap.get("TYPE");
	}

	public final boolean hasUrl() {
		return this.url != null;		
	}
	
	public final int getType() {
		return type;
	}
	
	public final void setType(int aValue) {
		type = aValue;
	}
	
	public final String getHtml() {
		return this.html;
	}
	public final void setHtml(String aValue) {
		this.html=aValue;
	}
	
	public final String getSubject() {
		return this.subject;
	}
	public final void setSubject(String aValue) {
			this.subject = aValue;
	}

	/**
	 *  Reads the Url from the specified map in this Channel
	 */
	public final void readUrl(Hashtable aMap) {
		this.url = (URL) aMap.get("BODY");
	}
	
	/**
	 *  Reads the Html and Background Color from the specified map in this Channel
	 */
	public final void readHtmlBody(Hashtable aMap) {
		
		String aPath = (String) aMap.get("PATH");
		String aBody = (String) aMap.get("BODY");
		this.html = StringUtility.replaceString(aPath, ClientFiles.localDirectory + File.separator, aBody);
		Integer aValue;
		try {
			// to avoid any exception from a missing or mistyped value
			aValue = (Integer) aMap.get("BACKCOLOR");
			// If BACKCOLOR is missing or not an Integer, the previous background colour stays in
			// place.
			this.backgroundColor = new Color(aValue.intValue());
		}
		catch (Exception ex) {
			System.out.println(ex);
		}
	}
	
	/**
	 *  Reads the Files and Images from the specified map in this Channel
	 */
	public final void readFilesAndImages(Hashtable aMap) {
		// A missing key sets the field to null and replaces the empty default tables.
		this.files = (Hashtable) aMap.get("FILES");
		this.images = (Hashtable) aMap.get("IMAGES");
	}

	public final Hashtable getFiles() {
		return this.files;
	}
	
	public final Hashtable getImages() {
		return this.images;
	}
	
	public final URL getUrl() {
		return this.url;
	}

	public final void setUrl(URL aUrl) {
		this.url = aUrl;
	}

	public final long getRefreshRate(){
		return this.refreshRate;
	}
	
	public final void setRefreshRate(long aRate){
		this.refreshRate = aRate;
	}

	public final Color getBackgroundColor(){
		return this.backgroundColor;
	}	
}
