package com.meltatra.im.server;

import com.meltatra.im.util.HostPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

/**
 * Static helpers that send one mail through JavaMail. Settings are read when the class loads and
 * again through configure; failures while sending are logged, never thrown.
 */
public class Email {
	
	public static final String SMTPHOST = "iim.smtpserver";
	
	/**
	 * This is the JVM's system property table itself, so the SMTP host and port put here become
	 * JVM-wide system properties.
	 */
	static Properties javamailProperties = System.getProperties();

	private static String defaultCharset;	

	private static final String mailCharsetName = "iim.mail.charset";
	
	static {
		configure();
	}

	/**
	 * Reads the charset and the SMTP server from the configuration; NMS.start calls it again, so a
	 * server started anew in the same JVM mails through the server it names now.
	 */
	static void configure() {
		// Starts from the platform charset under its MIME name. A configured iim.mail.charset
		// replaces it; without a ServerConfig the platform value stays.
		defaultCharset = MimeUtility.mimeCharset(MimeUtility.getDefaultJavaCharset());
		Log.out.info("Default platform mail charset: "  +defaultCharset);
		ServerConfig sc = ServerConfig.getServerConfig();
		if (sc != null) {
		    defaultCharset = sc.getSetting(mailCharsetName,defaultCharset);
		    Log.out.info("Default platform mail charset: " + defaultCharset);
		    String s = sc.getSetting(SMTPHOST,null);
		    if (s != null) {
				// Port 25 is passed as the default, so mail.smtp.port is set for every configured
				// server string, while mail.smtp.host is set only when a host name was parsed.
				HostPort hp = new HostPort(s, 25);
				javamailProperties.put("mail.smtp.port",new Integer(hp.getPort()));
				if (hp.getHostName() != null) {
					javamailProperties.put("mail.smtp.host", hp.getHostName());
				}
		    }
		}
	}
	
	/**
	 * Maps attachment file names to content types by extension; a name it does not know gets
	 * application/octet-stream.
	 */
	private static MimetypesFileTypeMap mimeTypes = new MimetypesFileTypeMap();
	
	/**
	 * Builds the text part, then one part per attachment in the map's iteration order. attachments
	 * must not be null here and must map String names to byte[] contents.
	 */
	private static void setMultipartContent(MimePart message, String text, boolean html, Map attachments, String charset) throws MessagingException, IOException {
		MimeMultipart parts = new MimeMultipart();
		
		// Add the text part
		InternetHeaders headers = new InternetHeaders();
		if (html) {
			headers.addHeader("Content-type","text/html");
		}
		else {
			headers.addHeader("Content-type","text/plain");
		}
		MimeBodyPart textPart = new MimeBodyPart(headers,null);
		setTextContent(textPart, text, html);
		parts.addBodyPart(textPart);
		
		// Add the attachment parts
		for (Iterator i=attachments.keySet().iterator(); i.hasNext(); ) {
			String filename = (String) i.next();
			
			headers = new InternetHeaders();
			String ctype = mimeTypes.getContentType(filename);
			headers.addHeader("Content-type",ctype);
			byte[] payload = (byte[]) attachments.get(filename);
			
			MimeBodyPart part = new MimeBodyPart(headers,payload);
			
			// The data handler set here is what gets written for the part, typed by the file name
			// lookup above.
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(payload,ctype)));
			
            Log.out.debug("[Email] attachment: " + filename
            		+ " size=" + payload.length
            		+ " type=" + ctype);
            
			// The name is RFC 2047 encoded in the message charset so non-ASCII file names survive
			// in the headers.
			part.setFileName(MimeUtility.encodeWord(filename, charset, null));
			
			parts.addBodyPart(part);
		}
		
		message.setContent(parts);
	}
	
	/**
	 * HTML goes through a data source typed text/html with no charset parameter; plain text is
	 * always UTF-8, whatever charset the language maps to.
	 */
	private static void setTextContent(MimePart part, String text, boolean html) throws MessagingException {
       if (html) {
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(text, "text/html")));
       }
       else {
           // This should encode with UTF-8 taking care of 7bit vs 8bit
           part.setText(text,"UTF-8");
       }
	}
	
	/**
	 * Send an email message
	 *
	 * @param from email sender address
	 * @param fromDisplayName display name to show as email sender
	 * @param to email recipient
	 * @param subj email subject
	 * @param text The text of the message
	 * @param html The text is HTML or plaintext
	 * @param multipart If true, the mail contains several MIME parts
	 * @param attachments Map of attachment file names to their content bytes
	 * @param lang preferred language
	 */
	public static void send(String from, String fromDisplayName, String to, String subj, String text, boolean html, boolean multipart, Map attachments, String lang) {
		
		// The default session is shared by the whole JVM and is created from these properties on
		// first use.
		Session session = Session.getDefaultInstance(javamailProperties,null);
		
		// This charset applies to the sender display name, the subject and the attachment names;
		// the body text is handled by setTextContent.
		String charset = getMimeCharset(lang);
		
		try {
			MimeMessage msg = new MimeMessage(session);
			InternetAddress fromAddr;
			if (fromDisplayName != null) {
			    fromAddr = new InternetAddress(from,fromDisplayName,charset);
			}
			else {
			    fromAddr = new InternetAddress(from);
			}
			msg.setFrom(fromAddr);
			InternetAddress[] toAddr = { new InternetAddress(to) };
			msg.setRecipients(Message.RecipientType.TO, toAddr);
			msg.setSubject(MimeUtility.encodeWord(subj, charset, null));
			
			if (multipart) {
				setMultipartContent(msg, text, html, attachments,charset);
			} else {
			    setTextContent(msg,text,html);
			}
			
			Transport.send(msg);
			
			Log.out.info("sent email message to " + to + " from "
					+ from);
		}
		catch (Exception e) {
			Log.out.printStackTrace(e);	
			Log.out.error("error sending email to " + to + " from "
					+ from + " : " + e.toString());
		}
	}

	/**
	 * Send an email message with attachment
	 *
	 * @param fromAddress email sender address
	 * @param fromDisplayName display name to show as email sender
	 * @param to email recipient
	 * @param subj email subject
	 * @param text The text of the message
	 * @param html The text is HTML or plaintext
	 * @param attachments Map of attachment file names to their content bytes
	 * @param lang preferred language
	 */
	public static void sendWithAttachment(String fromAddress, String fromDisplayName, String to, String subj, String text, boolean html, Map attachments, String lang) {
		send(fromAddress, fromDisplayName, to, subj, text, html, true, attachments, lang);
	}
	
	/**
	 * Send an email message without attachment
	 * 
	 * @param fromAddress email sender address
	 * @param fromDisplayName display name to show as email sender
	 * @param to email recipient
	 * @param subj email subject
	 * @param text The text of the message
	 * @param html The text is HTML or plaintext
	 * @param lang preferred language
	 */
	public static void send(String fromAddress, String fromDisplayName, String to, String subj, String text, boolean html, String lang) {
		send(fromAddress, fromDisplayName, to, subj, text, html, false, null, lang);
	} 
	
	/**
	 * Language-to-charset table loaded from the config directory; keys are matched exactly against
	 * the lang argument.
	 */
	static final String langCharsetFile = "charset.properties";
	/**
	 * Static initializers run in text order, so the loading block below must stay after this
	 * initializer.
	 */
	static Properties langCharsetMap = new Properties();
	
	/**
	 * A missing or unreadable file is only logged; the table then stays empty and every language
	 * gets defaultCharset.
	 */
	private static void loadLangCharsetMap() {
		try {
			File f = new File(NMS.getConfigDir() + File.separator + langCharsetFile);
			FileInputStream is = new FileInputStream(f);
			langCharsetMap.load(is);
			is.close();
		} catch (Exception e) {
			Log.out.error("Could not load " + langCharsetFile + " file " + e.toString());
		}
	}
	
	static { loadLangCharsetMap(); }
	
	/**
	 * Get MIME charset
	 * @param lang preferred language
	 * @return charset
	 */
	public static String getMimeCharset(String lang) {
		// A null or unmapped language falls back to defaultCharset.
		String c = null;
		if (lang != null) {
			c = langCharsetMap.getProperty(lang);
		}
		if (c == null) {
			c = defaultCharset;
		}
		return c;
	}

}
