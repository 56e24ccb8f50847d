package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.MessagePart;
import com.sun.im.service.ReadOnlyMessagePart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The client parts are used to allow bi-directional conversions of the MSG and FTYPE 
 * properties and the Message objects.
 */
public class MessagePartImpl implements MessagePart {
    public Message _message;
    private byte[] _bytes = null;
    /**
     * Also returned as the content ID.
     */
    private String _filename = "1";
    private String _contentType = "application/octet-stream";
    /**
     * Text parts keep their content in _sContent; attachment parts keep it in _bytes under
     * _filename.
     */
    private boolean _isTextPart = true;
    
    String _sContent = null;
    String _encoding = null;
    BaseMessageImpl _parent = null;
    
    public MessagePartImpl(Message m) {
        _message = m;
        _contentType = BaseMessageImpl.getContentType(_message);
        _sContent = Message.toString(_message);
    }

    public MessagePartImpl() {
        _isTextPart = true;
    }

    public MessagePartImpl(boolean isTextPart) {
        _isTextPart = isTextPart;
    }
    
    public MessagePartImpl(BaseMessageImpl parent, Message m, String filename, byte [] b) {
        _filename = filename;
        _message = m;
        _bytes = b;
        _isTextPart = false;
        _parent = parent;
    }

    public MessagePartImpl(Message m, String s) {
        _sContent = s;
        _message = m;
    }
        
    /**
     * Get the size of this part.
     */
    public int getSize() {
        // For text this counts chars, not encoded bytes.
        if (_isTextPart)
            return _sContent.length();
        else
            return _bytes.length;
    }
        
    /**
     * Get the part content as a String.
     */
    public String getContent() throws CollaborationException {
        if (_isTextPart) 
            return _sContent;
        else
            return null;
    }
        
    /**
     * Get the part content as an InputStream.
     */
    public synchronized InputStream getInputStream() throws CollaborationException {
        if (_isTextPart == false) {
            if (_bytes != null) {
                return new ByteArrayInputStream(_bytes, 0, _bytes.length);
            }
        }
        else {
            if (_sContent != null) {
                // Encodes with the platform default charset, not _encoding.
                byte [] b = _sContent.getBytes();
                
                return new ByteArrayInputStream(b, 0, b.length);
            }
        }
        return null;
    }
    
    /**
     * Get the part type.
     */
    public String getContentType() {
        return _contentType;
    }
    
    /**
     * Get the filename of this part.
     */
    public String getContentName() {
        return _filename;
    }
        
    /**
     * Get the content ID. This can be used to identify a part in a message.
     */
    public String getContentID() {
        return _filename;
    }
    
    /**
     * Get the part content encoding.
     */
    public String getContentEncoding() {
        return _encoding;
    }
    
    /**
     * Set the part content from bytes.
     */
    public void setContent(byte [] content, String enc) throws CollaborationException {
        if (_isTextPart) {
            // An encoding that is given is kept for later calls. With none given and none kept,
            // the conversion fails and is reported as a CollaborationException.
            if (enc != null) _encoding = enc;
            try {
                _sContent = new String(content, _encoding);
                _message.setBody(_sContent);
            }catch(Exception e) {
                throw new CollaborationException(e.toString());
            }
        }
        else {
            _bytes = content;
            // Re-adds the bytes under the same name, replacing the previous attachment.
            resetAttachment(false);
        }
    }
        
    /**
     * Set the part content from a stream.
     */
    public void setContent(InputStream is, String enc) throws CollaborationException {
        try {
            if (_isTextPart){
                StringBuffer buf;
                InputStreamReader isr;
                char [] c;
                int len;
                
                if (enc != null) _encoding = enc;
            
                isr = new InputStreamReader(is, _encoding);
                buf = new StringBuffer();
                c = new char[1024];
            
                while ((len = isr.read(c, 0, c.length)) >= 0){
                    buf.append(c, 0, len);
                }
                
                _sContent = buf.toString();
                _message.setBody(_sContent);
                isr.close();
            }
            else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte [] b = new byte[1024];
                int len;
                
                
                while( (len = is.read(b)) >= 0) {
                    baos.write(b, 0, len);
                }
                
                _bytes = baos.toByteArray();
                resetAttachment(false);
                baos.close();
            }
        } catch (Exception e) {
            throw new CollaborationException(e.toString());
        }
    }
    
    /**
     * Clear the part content.
     */
    public void clearContent() throws CollaborationException {
        if (_isTextPart) {
            _sContent = "";
            _message.setBody("");
        }
        else {
            _bytes = null;
            resetAttachment(true);
        }
    }
    
    /**
     * remove=true drops the named attachment first. The bytes are then added back only if present,
     * so clearing removes without re-adding. Text parts are left untouched.
     */
    private void resetAttachment(boolean remove) {
        if (!_isTextPart) {
            if (remove) {
                _message.removeAttachment(_filename);
            }
            
            if (_bytes != null) {
                _message.addAttachment(_filename, _bytes);
            }
        }
    }
    /**
     * Set the part content.
     */
    public void setContent(String content) throws CollaborationException {
        _message.setText(content);
        _sContent = content;
        // _bytes is always updated, but for a text part it is never written back to the message.
        _bytes = content.getBytes();
        if (!_isTextPart) resetAttachment(false);
    }
    
    /**
     * Set the name of a separate part.
     */
    public void setContentName(String name) throws CollaborationException {
        if (!_isTextPart){
            // Must run before _filename changes, because the message looks the attachment up by
            // its old name.
            _message.renameAttachment(_filename,name);
        }
        _filename = name;
    }
    
    /**
     * Set the part type.
     * (Limited to the types known by ESM).
     */
    public void setContentType(String contentType) throws CollaborationException {
        // Changes only the message's type, not _contentType; "text/xml" is accepted without any
        // change.
        if (contentType.equals("text/plain"))
            _message.setContentType("net/text");
        else if (contentType.equals("text/html"))
            _message.setContentType("net/html");
        else if (contentType.equals("text/x-iim-url"))
            _message.setContentType("net/url");
        else if (contentType.equals("application/x-iim-poll"))
            _message.setContentType("net/poll");
        else if (contentType.equals("application/x-iim-poll-reply"))
            _message.setContentType("net/pollreply");
        else if (contentType.equals("application/x-iim-extended"))
            _message.setContentType("net/extended");
        else if (contentType.equals("text/xml")) {
        }
        else
           throw new CollaborationException ("unsupported content type : "+contentType);
    }

    /**
     * Get a header. Please refer the RFC2822 for header codes.
     * @return null in our implementation
     */
    public String getHeader(String header) {
        return null;
    }

    /**
     * Get part content in raw form.
     */
    public byte [] getBytes() {
        return _bytes;
    }

    /**
     * set a header. See RFC2822 for names. Not supported here.
     */
    public void setHeader(String header, String value) throws CollaborationException {}

    /**
     * Add a sub-part. Not supported here.
     */
    public void addPart(MessagePart part) throws CollaborationException {
    }

    /**
     * Remove a part from this object. Not supported here.
     */
    public void removePart(MessagePart part) throws CollaborationException {
    }

    /**
     * Get the part parent. This call returns null if the current part has a null parent.
     */
    public ReadOnlyMessagePart getParent() {
        return _parent;
    }
}
