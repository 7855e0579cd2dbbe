/*
 * Supplies a connection cache for plain or SSL connections, an SSL certificate verifier and one
 * shared HTTP protocol instance.
 */
package com.fenlefen.api.connection;

import com.fenlefen.dwe.ConnectionCache;
import com.fenlefen.dwe.Protocol;
import com.fenlefen.dwe.http.HTTPProtocol;
import com.fenlefen.security.openssl.CertVerifier;

public interface ConnectionCacheProvider {
    public static Protocol protoHttp = new HTTPProtocol();

    public ConnectionCache getConnectionCache(boolean ssl);
    public CertVerifier getSSLCertVerifier();
}
