/*
 * Turns received messages into display text and registers image attachments with the HTML loader.
 * getMessageText branches on the content type string and knows each body shape: a plain string, a
 * Hashtable whose BODY entry holds the text or URL, a URL, or an Object array whose first element
 * is the text. saveImages takes the IMAGES table from a Hashtable body and puts each image's bytes
 * into HTMLDocumentLoader's shared dictionary under a file URL built from the location and the
 * image key. postMessage queues a MessageImageTask with the same arguments on the shared task
 * queue.
 */
package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.util.HTMLDocumentLoader;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageContent {
    static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.util.util");
    /**
     * Looked up once when the class loads.
     */
    private static final String unknownMessageText = resources.getString("UNKNOWN_MESSAGE_RECEIVED_FROM");

    /**
     * Keys used inside Hashtable message bodies and action names; of these, this class reads only
     * BODY and IMAGES.
     */
    public final static String AUTO_LAUNCH = "AUTO_LAUNCH";
    public final static String SOUND = "SOUND";
    public final static String SOUND_BYTES = "SOUND_BYTES";
    public final static String BODY = "BODY";
    public final static String PATH = "PATH";
    public final static String BACKCOLOR = "BACKCOLOR";
    public final static String FILES = "FILES";
    public final static String TYPE = "TYPE";
    public final static String LOCATION = "LOCATION";
    public final static String IMAGES = "IMAGES";
    public final static String POSX = "POSX";
    public final static String POSY = "POSY";
    public final static String WIDTH = "WIDTH";
    public final static String HEIGHT = "HEIGHT";
    public final static String OBJECT = "OBJECT";
    public final static String URL = "URL";
    public final static String CUSTOM = "CUSTOM";
    public final static String POLLTYPE = "POLLTYPE";
    public final static String POLLACCESS = "POLLACCESS";
    public final static String STORAGE = "storage";
    public final static String GET_URL = "geturl";
    public final static String STATUS = "status";
    public final static String WB_MSG = "wb_msg";
    public final static String CLEAR = "clear";
    public final static String BACK_COLOR_ACTION = "backcolor";
    public final static String LOAD_URL = "loadurl";
    public final static String LOCK = "lock";
    public final static String UNLOCK = "unlock";
    public final static String SLIDE = "slide";
    public final static String GOTO_SLIDE = "gotoslide";
    public final static String SHARE_DOC = "sharedoc";

    /**
     * Extract the text from a message.
     */
    public static final String getMessageText(Message message) {
        String text = null;

        // A null message yields localized text rather than null.
        if (message == null){
            return resources.getString("Null_Message_Received");
        }
        // The content type must be non-null, because each branch calls equals on it.
        String type = message.getContentType();

        if (type.equals("net/html")) {
            text = (String) message.getBody();
        } else if (type.equals("net/htmlex")) {
            Hashtable	table = (Hashtable) message.getBody();
            text = (String)table.get(BODY);
        } else if (type.equals("net/text")) {
            text = (String) message.getBody();
        } else if (type.equals("net/url")) {
            text = ((URL)message.getBody()).toString();
        } else if (type.equals("net/urlex")) {
            Hashtable	table = (Hashtable) message.getBody();
            text = ((URL)table.get(BODY)).toString();
        } else if (type.equals("net/reply")) {
            // The reply body is appended after the localized prefix.
            text = resources.getString("Reply") + (String)message.getBody();
        } else if (type.equals("net/chat")) {
            text = (String) message.getBody();
        } else if (type.equals("net/chatex")) {
            Object[]	body = (Object[]) message.getBody();
            text = (String)body[0];
        } else if (type.equals("net/typing")){
            text = resources.getString("Typing");
        } else if (type.equals("net/typing_off")) {
            text = resources.getString("Typing_Off");
        } else if (type.equals("net/wb")){
            text = resources.getString("WhiteBoard");
        } else if (type.equals("net/wb")) {
            text = resources.getString("WhiteBoard_Invite");
        } else if (type.equals("net/invite")) {
            Object[]	body = (Object[]) message.getBody();
            text = (String)body[0];
        } else if (type.equals("net/poll")) {
            // A poll subject "Lunch?" with choices "A" and "B" gives the poll label followed by
            // "Lunch?\nA\nB\n".
            StringBuffer	buf = new StringBuffer(resources.getString("Poll") + message.getSubject());
            Hashtable	table = (Hashtable) message.getBody();
            Vector		choices = (Vector) table.get(BODY);
            for (int i = 0; i < choices.size(); i++) {
                buf.append("\n");
                buf.append((String)choices.elementAt(i));
            }
            buf.append("\n");
            text = buf.toString();
        } else if (type.equals("net/pollreply")) {
            text = (String) message.getBody();
        } else {
            // Unrecognized types are read as string bodies, so a non-string body throws
            // ClassCastException.
            text = (String) message.getBody();
        }
        return text;
    }

    /**
     * This saves any and all images that are attached to an htmlex message
     *
     */
    public static final void saveImages(Message message, String location){
        // Only Hashtable bodies are handled; any other body, a missing IMAGES entry or an empty
        // one does nothing.
        if(!(message.getBody() instanceof Hashtable)) return;

        Hashtable   content = (Hashtable)message.getBody();
        Hashtable   images = (Hashtable)content.get(MessageContent.IMAGES);
        if(images==null) return;

        if(images.size()!=0){
            Enumeration keys = images.keys();
            while(keys.hasMoreElements()){
                String  key = (String)keys.nextElement();
                byte    bytes[] = (byte[])images.get(key);

                // check that the images are valid.
                // if they aren't no sense getting upset
                // about saving them
                Image   loadedImage = Toolkit.getDefaultToolkit().createImage(bytes);
                if(loadedImage == null) continue;


                try{
                    File file = new File(location, key);
                    URL theKey = new URL("file:///"+file.toString());
                    System.out.println("PUT "+theKey+"  "+bytes);
                    // A failure for one key is printed and the loop goes on to the next image.
                    HTMLDocumentLoader._dic.put(theKey, bytes);
                }catch(Exception e){ System.out.println(e); }
            }
        }
    }

    /**
     * Queues a MessageImageTask for the message and location.
     *
     */
    public static final void postMessage(Message message, String location){
        AppConfig.taskQueue.addRunnable(new MessageImageTask(message,location));
    }

}
