package com.fenlefen.security.ssl;

/**
 * The SSL context settings under their newer package; the same settings as
 * {@link com.fenlefen.security.openssl.SSLContext}, so either may be handed to the connection code.
 */
public class SSLContext extends com.fenlefen.security.openssl.SSLContext {
	public SSLContext(String[] options) {
		super(options);
	}
}
