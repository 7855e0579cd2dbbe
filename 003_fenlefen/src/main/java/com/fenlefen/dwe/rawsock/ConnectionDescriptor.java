/*
 * Pairs one connection's input and output streams; only this package can construct one, and the
 * getters return the stored streams.
 */
package com.fenlefen.dwe.rawsock;

import java.io.InputStream;
import java.io.OutputStream;

public class ConnectionDescriptor {
	private InputStream is;
	private OutputStream os;
	
	public InputStream getInputStream() { return is; }
	public OutputStream getOutputStream() { return os; }
	
	ConnectionDescriptor(InputStream is, OutputStream os) {
		this.is = is;
		this.os = os;
	}
}
