/*
 * Wraps a native connection cache built from a protocol, an SSL context and an id. Connections are
 * obtained with either a certificate or a custom verifier, and handed back through
 * releaseConnection. The native resources are released by dispose.
 */
package com.fenlefen.dwe;

import com.fenlefen.dwe.http.ConnectFailedException;
import com.fenlefen.security.openssl.CertVerifier;
import com.fenlefen.security.openssl.SSLContext;

import java.net.InetSocketAddress;
import java.security.cert.Certificate;

public class ConnectionCache {
    static {
        // The native library must be loaded before nativeConstruct or any other native method
        // runs.
        System.loadLibrary("NetService");
    }

    private long cookie;
    private SSLContext context; // not read here; keeps a reference to the SSL context handed to the native cache

    private static native long nativeConstruct(Protocol proto,SSLContext context,String id);
    public  ConnectionCache(Protocol proto,SSLContext context,String id)  {
        this.context=context;
        this.cookie = nativeConstruct(proto,context,id);
    }
    public native CachedConnection getConnection(String protocol, String host,InetSocketAddress service, boolean mutual,Certificate certificate) throws ConnectFailedException;
    public native CachedConnection getConnectionWithCustomVerifier(String protocol, String host,InetSocketAddress service, boolean mutual,CertVerifier verifier) throws ConnectFailedException;
    /**
     * broken tells the native cache whether the connection is fit to be reused.
     */
    public native void releaseConnection(CachedConnection c,boolean broken);
    public native void dispose();
    public void finalize() {
        // Native disposal runs only when a native handle was obtained, that is when the cookie is
        // nonzero.
        if (this.cookie != 0) {
            dispose();
        }
    }
}
