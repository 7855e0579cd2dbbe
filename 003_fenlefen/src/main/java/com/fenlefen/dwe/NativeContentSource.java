/*
 * Represents content held by native code and addressed by a cookie handle; streaming, length,
 * buffering and purging are delegated to native methods.
 */
package com.fenlefen.dwe;

import com.fenlefen.trace.Trace;

import java.io.IOException;

public class NativeContentSource extends ContentSource{

	protected long cookie; // handle to the native content source
	protected boolean deleteOnPurge;

	static {
		System.loadLibrary("NetService");
		Trace.info("loaded netservice library");
	}

	
	public native void buffer();

  public java.io.InputStream getInputStream() throws IOException {
		// Wraps a new native stream handle in a new servlet InputStream object on every call.
		return new InputStream(getInputStreamN());
	}

	public native long getLength();

  public void purge(){
		// A zero cookie means there is no native content, so purging is skipped.
		if(cookie != 0) purgeN();
	}

	public native void purgeN();
	
	
	public NativeContentSource(long cookie){
		this.cookie = cookie;
	}
	
	/**
	 * Returns the native handle of a new input stream over this content.
	 */
  private native long getInputStreamN();

  public void relay(java.io.OutputStream os, boolean flush) throws IOException {
      // Transaction output streams are relayed natively in one call; any other stream uses the
      // superclass relay.
      if (os instanceof TransactionOutputStream)
          relayN((TransactionOutputStream)os,flush);
      else super.relay(os,flush);
  }
  
  public native void relayN(TransactionOutputStream os, boolean flush) throws IOException ;

}
