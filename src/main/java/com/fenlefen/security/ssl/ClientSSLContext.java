package com.fenlefen.security.ssl;

/**
 * The SSL context of the client side of a connection.
 */
public class ClientSSLContext extends SSLContext {
	public ClientSSLContext(String[] options) {
		super(options);
	}
}
