package com.fenlefen.dwe.jms;

import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public class BytesMessageInputStream extends InputStream {
	BytesMessage  message;
	byte[] buffer;
	private static final int BUFLEN = 1024;

    public BytesMessageInputStream(BytesMessage message) throws JMSException {
        this.message = message;
        // JMS reset puts the message in read-only mode at the start of the body, so reading begins
        // at byte 0 even if the body was already read.
        message.reset();
    }

	private void getBuffer() {
		if (buffer == null) {
			buffer = new byte[BUFLEN];
		}
	}

    /**
     * Reads a byte of data from this input stream.
     *
     * @return     the next byte of data, or <code>-1</code> if the end of the
     *             stream is reached.
     * @exception  IOException  if an I/O error occurs.
     */
    public int read() throws IOException {
		getBuffer();
		
		// A return of 0 bytes is also reported as end of stream.
		int rc = read(buffer,0,1);
		
		if (rc > 0) {
			// Maps the signed byte to 0..255, e.g. -1 becomes 255, as InputStream.read requires.
			return (buffer[0]+256)%256; 
		}
		else {
			return -1;
		}
    }

    /**
     * Reads up to <code>bytes.length</code> bytes from the message into
     * the given array.
     *
     * @param      bytes   the buffer into which the data is read.
     * @return     the number of bytes read, or <code>-1</code> if the end
     *             of the message has been reached.
     * @exception  IOException  if a JMS error occurs.
     */
    public int read(byte[] bytes) throws IOException {
        return read(bytes,0,bytes.length);
    }

	/**
	 * Returns rather than throws so callers can write "throw convertException(...)". The linked
	 * exception is traced because it is not set as the cause.
	 */
	private IOException convertException(JMSException jmse) throws IOException {
		Exception linked = jmse.getLinkedException();
		if( linked != null ) {
			Trace.error("JMS Linked Exception:==>");
			Trace.error(linked);
		}
		
		IOException ioe = new IOException("JMS error reading message");
		ioe.initCause(jmse);
		return ioe;
	}    

    /**
     * Reads up to <code>len</code> bytes from the message into the given
     * array, starting at <code>offset</code>. For a non-zero offset the
     * bytes are read through the internal buffer first.
     *
     * @param      bytes    the buffer into which the data is read.
     * @param      offset   the start offset in <code>bytes</code>.
     * @param      len      the maximum number of bytes to read.
     * @return     the number of bytes read, or <code>-1</code> if the end
     *             of the message has been reached.
     * @exception  IOException  if a JMS error occurs.
     */
    public int read(byte[] bytes, int offset, int len) throws IOException { 
        try {
			if (offset == 0) {
				// readBytes has no offset parameter, so only offset 0 reads straight into the
				// caller's array. It returns -1 at end of body.
				return message.readBytes(bytes, len);
			}
			
			// The buffer grows to len and replaces the one used by read().
			if (buffer == null || len > buffer.length) {
				buffer = new byte[len];
			}
			int count = message.readBytes(buffer, len);
			if (count != -1) {
				System.arraycopy(buffer,0,bytes,offset,count);
			}
			return count;
        } catch( JMSException jmse ) {
			throw convertException(jmse);
		}
    }

    /**
     * Resets the message so that its body can be read again from the start.
     *
     * @exception  IOException  if a JMS error occurs.
     */
    public void close() throws IOException {
        try {
            // Closing rewinds the message instead of releasing it, so the body can be read again.
            message.reset();
        } catch (JMSException jmse) {
            throw convertException(jmse);
        }
    }
}
