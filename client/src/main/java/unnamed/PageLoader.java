/*
 * Static helpers that load URLs into editor panes, read URL content into byte arrays and save it
 * to files. Load errors are not thrown to the caller: the pane methods put the error into the
 * pane, and the byte methods print to standard output and return an array. HTML documents go
 * through a loader that is created on first use and stored in StyleUtil, where later calls reuse
 * it.
 */
package unnamed;

import com.meltatra.im.util.HTMLDocumentLoader;
import com.meltatra.im.util.HtmlUtility;
import com.meltatra.im.util.Worker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JEditorPane;

public final class PageLoader
{
    
    /**
     * A malformed URL string ends up as exception text in the pane, the same as a load failure.
     */
    public static final void setDocumentFromString(JEditorPane pane, String strUrl){
        
        try{
            
            setDocumentFromUrl(pane, new URL(strUrl));
            
        }catch(Exception ex){
            
            pane.setText(ex.toString());
            System.out.println("setPageEx:" + ex);
            
        }
        
    }
    
    
    public final static void setDocumentFromUrl(JEditorPane pane, URL url){
        
        try{
            
            // Created on first use and kept for all later calls.
            if(StyleUtil.documentLoader == null)
                
                StyleUtil.documentLoader = new HTMLDocumentLoader();
            
            pane.setDocument(StyleUtil.documentLoader.loadDocument(url));
            
        }catch(Exception ex){
            
            pane.setText(ex.toString());
            System.out.println("setPageEx:" + ex);
            
        }
        
    }
    
    
    public static final void setPageFromString(JEditorPane pane, String strUrl){
        
        try{
            
            setPageFromUrl(pane, new URL(strUrl));
            
        }catch(Exception ex){
            
            pane.setText(ex.toString());
            System.out.println("setPage:" + ex);
            
        }
        
    }
    
    
    public final static void setPageFromUrl(JEditorPane pane, URL url){
        
        try{
            
            pane.setPage(url);
            
        }catch(Exception ex){
            
            // On failure, the pane shows a small HTML page with the URL in bold, followed by the
            // exception text.
            String errorType = "Error Loading URL ";
            StringBuffer errorPage = new StringBuffer("<html><body>");
            errorPage.append(HtmlUtility.getFontColor(2, "2"));
            errorPage.append("<b>");
            errorPage.append(errorType + url.toString());
            errorPage.append("</b>");
            errorPage.append("<br>");
            errorPage.append("</font>");
            errorPage.append(ex);
            errorPage.append("</body></html>");
            pane.setText(errorPage.toString());
            
        }
        
    }
    
    
    /**
     * Returns null for a malformed string instead of throwing.
     */
    public static final URL createUrl(String strUrl){
        
        try{
            
            return new URL(strUrl);
            
        }catch(Exception ex){
            
            System.out.println("createUrl:" + ex);
            return null;
            
        }
        
    }
    
    
    public static final byte[] loadUrlBytesFromString(String strUrl, boolean useCache){
        
        return loadUrlBytes(createUrl(strUrl), useCache);
        
    }
    
    
    /**
     * Reads the stream in chunks of up to 1024 bytes until read returns -1, collecting them in a
     * ByteArrayOutputStream, which then becomes the result.
     */
    public static final byte[] loadUrlBytes(URL url, boolean useCache){
        
        int bytesRead = 0;
        int bufferSize = 1024;
        byte[] output = new byte[bufferSize];
        
        if(url == null)
            return output;
        
        try{
            
            URLConnection connection = url.openConnection();
            // When useCache is false, the connection is asked not to use cached content.
            connection.setUseCaches(useCache);
            InputStream stream = connection.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            
            for(;bytesRead >= 0;){
                
                bytesRead = stream.read(output, 0, bufferSize);
                if(bytesRead == -1)
                    break;
                byteArrayOutputStream.write(output, 0, bytesRead);
                
            }
            
            stream.close();
            output = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            
        }catch(Exception ex){
            
            System.out.println("loadUrlBytes:" + ex);
            // nothing of the scratch buffer is content
            output = new byte[0];
            
        }
        
        return output;
        
    }
    
    
    /**
     * With a worker, the download is queued as a UrlDownloadTask and this returns at once; without
     * one, it downloads and writes the file on the calling thread.
     */
    public static final void downloadToFile(String strUrl, String path, boolean useCache, Worker worker){
        
        if(worker != null){
            
            worker.addRunnable(new UrlDownloadTask(strUrl, path, useCache));
            
        }else{
            
            StyleUtil.writeFile(new File(path), loadUrlBytesFromString(strUrl, useCache));
            
        }
        
    }
    
    
    /**
     * Example: a file part of "/docs/pic.gif" gives "pic.gif"; with no slash, lastIndexOf returns
     * -1 and the whole string is returned.
     */
    public static final String getFileName(URL url){
        
        String name = url.getFile();
        return name.substring(name.lastIndexOf("/") + 1, name.length());
        
    }
    
    
    public static final boolean isImageUrl(URL url){
        
        return isImageName(url.getFile());
        
    }
    
    
    /**
     * Case-insensitive: "A.JPG" matches, ".png" does not.
     */
    public static final boolean isImageName(String name){
        
        String test = name.toLowerCase();
        return test.endsWith(".jpg") || test.endsWith(".gif");
        
    }
    
}
