package com.fenlefen.api.connection;

import com.fenlefen.dwe.ConnectionCache;
import com.fenlefen.dwe.Protocol;
import com.fenlefen.dwe.http.HTTPProtocol;
import com.fenlefen.security.ssl.CertVerifier;

/**
 * Sort of abstract base which defines an interface for doing the clustering call to either NODEMANAGER or INSTANCE since all need a cached connection (or set of).
 */
public interface ConnectionCacheProvider {
	
	/**
	 * Gets the connection cache for this provider, depending on whether SSL is to be used or not.
	 * @param ssl 
	 * @return
	 */
	public ConnectionCache getConnectionCache(boolean ssl);
	
	/**
	 * A null verifier makes MultiResponseRetriever use the cache's default connection for HTTPS
	 * too.
	 */
	public CertVerifier getSSLCertVerifier();
	
	/**
	 * Interface fields are implicitly public static final, so all implementations share this one
	 * instance.
	 */
	static Protocol protoHttp = new HTTPProtocol();
}
