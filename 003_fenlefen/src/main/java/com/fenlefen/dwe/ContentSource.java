package com.fenlefen.dwe;

import com.fenlefen.system.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * provide byte-stream content for a message.
 */


public abstract class ContentSource {
	public abstract InputStream getInputStream() throws IOException;
	public abstract void buffer() throws IOException ;
	public abstract long getLength() throws IOException ;
	public abstract void purge() ;
	/**
	 * Copies the whole content to os, then closes the input stream it opened here. With closeout
	 * set, os is flushed; it stays open for the caller.
	 */
	public void relay(OutputStream os,boolean closeout) throws IOException {
		InputStream is=getInputStream(); 
		try {
			Util.relay(is, os);
			if (closeout) os.flush();
		} finally {
			is.close();
		}
	}
}
