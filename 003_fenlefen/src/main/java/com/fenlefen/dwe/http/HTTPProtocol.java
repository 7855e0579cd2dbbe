package com.fenlefen.dwe.http;

import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.Protocol;
import com.fenlefen.security.openssl.SSLContext;

/** HTTP protocol plugin
 */
public class HTTPProtocol extends Protocol
{
	static {
		System.loadLibrary("HTTP");
	}

	public HTTPProtocol()
	{
		// The handle returned by nativeConstruct is handed to Protocol.
		super(nativeConstruct());
	}

	/** Start tunnelling a connection to a remote server.
	 */
	public native void tunnel(CachedConnection pipe, SSLContext context, String ipaddr, String ciphers);

	/** Do not call this method!
	 */
	static native long nativeConstruct();

	/**
	 * Wraps an existing native handle instead of creating a new one.
	 */
	private HTTPProtocol(long cookie) { super(cookie); }
}
