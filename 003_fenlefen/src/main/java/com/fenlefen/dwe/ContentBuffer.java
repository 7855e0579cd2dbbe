package com.fenlefen.dwe;

import java.io.IOException;
import java.io.OutputStream;

/**
 * output stream that writes content into a native temporary buffer,
 * which can then be read back through asSource()
 *
 */

public class ContentBuffer extends OutputStream {

	private long cookie;
	/**
	 * The native buffer is created at construction; every write goes to it.
	 */
	public ContentBuffer() { cookie=initN(); }
	private static native long initN();
	public native void write(byte [] buffer,int start,int length) throws IOException;
	private byte [] onebyte;
	public void write(int data) throws IOException {
		if (onebyte==null) onebyte = new byte[1];
		// Only the low 8 bits are kept; for example 0x141 writes 0x41.
		onebyte[0] = (byte) data;
		write(onebyte);
	}
	public void write(byte [] buffer) throws IOException { write(buffer,0,buffer.length); }
	
	/**
	 * Exposes the bytes written so far as readable content.
	 */
	public native NativeContentSource asSource();
	
	


}
