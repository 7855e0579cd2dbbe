/*
 * Adapts a Body to JavaMail's MimeBodyPart, with the same stream and writeTo behaviour as
 * BodyMimeMessage. Unlike BodyMimeMessage, no headers are copied at construction. writeTo writes
 * the body's own headers followed by any headers set on this part that the body lacks, and
 * content-changing setters throw UnsupportedOperationException.
 */
package com.fenlefen.mime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public class BodyMimePart extends MimeBodyPart {
    private Body body;

    /**
     * JavaMail header getters see none of the body's headers unless they are set on this part.
     */
    public BodyMimePart(Body body) {
        this.body = body;
    }

    /**
     * Content is only reachable as a stream, through getInputStream or getContentStream.
     */
    public java.lang.Object getContent()
            throws java.io.IOException, MessagingException {
        throw new UnsupportedOperationException();
    }

    public DataHandler getDataHandler()
            throws MessagingException {
        return null;
    }
    
    public InputStream getInputStream()
            throws java.io.IOException, MessagingException {
        return body.getInputStream(0);
    }

    public void attachFile(File file)
            throws java.io.IOException, MessagingException {
        throw new UnsupportedOperationException();
    }

    public void attachFile(String file)
            throws java.io.IOException, MessagingException {
        throw new UnsupportedOperationException();
    }

    protected InputStream getContentStream()
            throws MessagingException {
        try {
            // The stream keeps its transfer encoding and buffers the source, since CAN_INVALIDATE
            // is not set.
            return body.getInputStream(Body.RETAIN_XFER_ENCODING_ON_READ);
        } catch (IOException x) {
            throw new MessagingException("failed to get body's part input stream", x);
        }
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

    public void setContent(Object obj, String type)
            throws MessagingException {
        throw new UnsupportedOperationException();
    }

    public void setDataHandler(DataHandler dh)
            throws MessagingException {
        throw new UnsupportedOperationException();
    }

    public void setText(String text)
            throws MessagingException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(OutputStream os)
            throws IOException, MessagingException {
		
		byte [] COLONSPACE = ": ".getBytes();
		byte [] CRLF = "\r\n".getBytes();
        HeaderSet bodyHeaders = body.getHeaders();
        // Body headers come first, so where a name exists in both sets, the body's value wins and
        // the JavaMail one is skipped.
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
		
		os.write(CRLF);
        body.write(os, Body.RETAIN_XFER_ENCODING_ON_READ);
    }
}
