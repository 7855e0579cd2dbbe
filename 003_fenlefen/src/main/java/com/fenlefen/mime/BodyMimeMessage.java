/*
 * Adapts a Body to JavaMail's MimeMessage. The body's headers are copied into the message at
 * construction, content streams come from the body, and writeTo writes the body's headers plus any
 * JavaMail headers the body lacks. Setters that would replace the content throw
 * UnsupportedOperationException. getDataHandler, getSize and getLineCount report nothing,
 * returning null or -1.
 */
package com.fenlefen.mime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class BodyMimeMessage extends MimeMessage {
    /**
     * The body is held by reference, so later changes to it show through the streams and writeTo.
     */
    private Body body;

    public BodyMimeMessage(Session session, Body body) {
        super(session);
        this.body = body;

        // A MessagingException while copying is dropped, leaving whatever headers were copied up
        // to that point.
        try {
            // make a copy of the headers
            HeaderSet hs = body.getHeaders();
            for (Map.Entry<String, HeaderSet.HeaderEntry> entry : hs.entrySet()) {
            	addHeader(entry.getKey(), hs.getHeader(entry.getKey()));
            }

            // setHeader replaces any copies added above with the single value from
            // getContentEncoding.
            if (!(body instanceof CompoundBody)) {
                String encoding = body.getContentEncoding();
                if (encoding != null) {
                    setHeader("Content-Transfer-Encoding", encoding);
                }
            }

        } catch (MessagingException x) {
        }
    }

    /**
     * JavaMail reads this stream as raw content, so the bytes keep their transfer encoding.
     * Because the flags lack CAN_INVALIDATE, the source is buffered.
     */
    protected InputStream getContentStream() throws MessagingException {
        try {
            return body.getInputStream(Body.RETAIN_XFER_ENCODING_ON_READ);
        } catch (IOException x) {
            throw new MessagingException("failed to get body's input stream", x);
        }
    }
    
    // returns the content type of the underlying body, defaulting to text/plain
    public String getContentType() throws MessagingException {
    	if(body.getContentType()==null)
    		return "text/plain";
    	return body.getContentType().getType();
    }
    
    public synchronized DataHandler getDataHandler()
            throws MessagingException {
        return null;
    }

    public int getLineCount() throws MessagingException {
        return -1;
    }

    public int getSize() throws MessagingException {
        return -1;
    }

    public void setContent(javax.mail.Multipart mp)
            throws MessagingException {
        throw new UnsupportedOperationException();
    }

    public void setContent(java.lang.Object o, java.lang.String type)
            throws MessagingException {
        throw new UnsupportedOperationException();
    }

    public synchronized void setDataHandler(DataHandler dh)
            throws MessagingException {
        throw new UnsupportedOperationException();
    }

    public void setText(java.lang.String text,
            java.lang.String charset, java.lang.String subtype)
            throws MessagingException {
        throw new UnsupportedOperationException();
    }

    public void setText(java.lang.String text,
            java.lang.String charset)
            throws MessagingException {
        throw new UnsupportedOperationException();
    }

    public void setText(java.lang.String text)
            throws MessagingException {
        throw new UnsupportedOperationException();
    }
    
    public InputStream getInputStream()
            throws java.io.IOException, MessagingException {
        // Flags 0 give decoded bytes and buffer the source first.
        return body.getInputStream(0);
    }
    /**
     * ignoreList is not used; every header is written.
     */
    public void writeTo(OutputStream os,
            String[] ignoreList)
            throws IOException, MessagingException {
        writeTo(os);
    }
    
    /**
     * Writes the body's headers first, then JavaMail-held headers whose names the body lacks, then
     * a blank line, then the body. Flag 32 is not tested by Body.write, so the header's transfer
     * encoding is still applied and the source is buffered.
     */
    public void writeTo(OutputStream os)
            throws IOException, MessagingException {
		
		byte [] COLONSPACE = ": ".getBytes();
		byte [] CRLF = "\r\n".getBytes();
        HeaderSet bodyHeaders = body.getHeaders();
        bodyHeaders.write(os, 0);
		
		for( Enumeration<Header> headers = getAllHeaders(); headers.hasMoreElements(); ) {
			Header header = headers.nextElement();
			String name = header.getName();
			if (bodyHeaders.containsKey(name))
				continue;
			os.write(name.getBytes());
			os.write(COLONSPACE);
			os.write(header.getValue().getBytes());
			os.write(CRLF);
		}
		
		os.write("\r\n".getBytes());
        body.write(os, Body.RETAIN_XFER_ENCODING_ON_READ);
    }
}
