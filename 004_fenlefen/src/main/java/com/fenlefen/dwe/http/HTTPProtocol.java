/*
 * Java wrapper for a native HTTP protocol object, whose handle comes from nativeConstruct and is
 * passed to Protocol.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.Protocol;
import com.fenlefen.security.ssl.SSLContext;

public class HTTPProtocol extends Protocol {    
    static {
        System.loadLibrary("HTTP");
    }
    
    public HTTPProtocol() {
        super(nativeConstruct());
    }
    
    /**
     * Native tunnelling over a cached host connection.
     */
    public native void tunnel(CachedConnection hostConnection,
                              SSLContext sslContext,
                              String httpVersion,
                              String contentlength,
                              String extraBuffer);
          
    static native long nativeConstruct();

    /**
     * Wraps an existing native handle instead of creating one.
     */
    private HTTPProtocol(long cookie) {
        super(cookie);
    }

}
