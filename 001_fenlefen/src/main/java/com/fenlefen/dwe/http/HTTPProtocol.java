/*
 * Java wrapper for a native HTTP protocol object: the public constructor gets its native handle
 * from nativeConstruct, and tunnel runs inside the loaded library.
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
   public native void tunnel(CachedConnection c, SSLContext ctx, String url, String tracePrefix);

   static native long nativeConstruct();
   private HTTPProtocol(long cookie) {
      super(cookie);
   }
}
