/*
 * Exposes natively held transaction input as a servlet input stream: reads and close run in native
 * code through the cookie handle, and marking is refused.
 */
package com.fenlefen.dwe;

import java.io.IOException;

import javax.servlet.ServletInputStream;

public class InputStream extends ServletInputStream{
	
	long cookie; // pointer to C++ TransactionInputStream

 /**
  * Both mark and reset throw Error rather than IOException.
  */
 public void mark() { throw new Error("Not supported"); }
  
  public void reset() throws IOException { throw new Error("Not supported"); }

  public boolean markSupported() { return false; }
	
  InputStream(long cookie) {
    this.cookie = cookie;      
  }   

  public native void close() throws IOException;
	public native int read(byte b [], int offset, int len) throws IOException;
	public native int read() throws IOException;

}
