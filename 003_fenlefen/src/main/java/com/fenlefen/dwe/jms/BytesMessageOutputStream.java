package com.fenlefen.dwe.jms;

import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * An <code>OutputStream</code> that writes its bytes into the body of a
 * JMS <code>BytesMessage</code>.
 */
public class BytesMessageOutputStream extends OutputStream {
	private BytesMessage message;
	
	/**
	 * No reset is done, so the message must already be writable or writeBytes fails with a JMS
	 * error.
	 */
	public BytesMessageOutputStream(final BytesMessage message) {
		this.message = message;
	}	

	/**
	 * byte array used when writing 1 byte to the stream
	 */
	private byte [] oneByte;

	/**
	 * Writes the specified byte to the message. The byte written is the
	 * eight low-order bits of the argument <code>b</code>.
	 *
	 * @param      b   the <code>byte</code>.
	 * @exception  IOException  if a JMS error occurs.
	 */
	public void write(int b) throws IOException {
		// oneByte belongs to this stream, so other streams of this class do not share it.
		if (oneByte == null) {
			oneByte = new byte[1];
		}
		// The cast keeps only the low 8 bits, e.g. 255 becomes -1 and 256 becomes 0.
		oneByte[0] = (byte)b;
		write(oneByte);
	}

	/**
	 * Writes <code>b.length</code> bytes from the specified byte array 
	 * to the message.
	 *
	 * @param      b   the data.
	 * @exception  IOException  if a JMS error occurs.
	 * @see        java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array 
	 * starting at offset <code>off</code> to the message.
	 * 
	 * @param      b     the data.
	 * @param      off   the start offset in the data.
	 * @param      len   the number of bytes to write.
	 * @exception  IOException  if a JMS error occurs.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			// Appends to the message body. On failure the linked exception is traced, since only
			// the JMSException becomes the cause.
			message.writeBytes(b, off, len);
		} catch (JMSException jmse) {
			Exception linked = jmse.getLinkedException();
			if( linked != null ) {
				Trace.error("JMS Linked Exception:==>");
				Trace.error(linked);
			}
		
			IOException ioe = new IOException("JMS error writing message");
			ioe.initCause(jmse);
			throw ioe;			
		}		
	}
}
