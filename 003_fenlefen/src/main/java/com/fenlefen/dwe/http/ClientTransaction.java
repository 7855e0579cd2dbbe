/*
 * Java side of a native HTTP client transaction; the HTTP native library is loaded when the class
 * initializes. Most methods are native calls on the transaction whose handle is passed to the
 * superclass. The public sendHeaders stages body headers and HTTP headers into the native header
 * list, then calls the native sendHeaders to write the request; sendBody and readResponse are
 * separate native calls.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.HeaderSet.Header;
import com.fenlefen.mime.HeaderSet.HeaderEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ClientTransaction extends HTTPTransaction {
    public static final int AUTH_NONE = 0;    
    public static final int AUTH_DIGEST = 1;
    public static final int AUTH_BASIC = 2;
    public static final int AUTH_NEGOTIATE = 3; 

    static {
	// Loading in the static initializer makes the native methods linkable before any instance
	// exists.
	System.loadLibrary("HTTP");
    }
    
    public static native String basicAuthString(String username, String password);
    
    public native String digestAuthString(String method, String uri, String qop,
					  String nonce, String password);

    ClientTransaction(long cookie) { super(cookie); }

    /**
     * Sends the request line and zero or more headers. The body headers and the
     * HTTP headers are added; the Host header is only set when hasHost is true.
     */
    public void sendHeaders(String method, String uri, Body content, HeaderSet httpHeaders,
                            HeaderSet bodyHeaders, boolean hasHost, boolean proxy){

            // bodyHeaders may be null, but httpHeaders below must not be. Every value of a header
            // is added separately, so a repeated header is sent once for each value.
            if(bodyHeaders!=null){
                    Set<Map.Entry<String,HeaderEntry>> bhs = bodyHeaders.entrySet();
                    Iterator<Map.Entry<String, HeaderEntry>> it = bhs.iterator();
                    while(it.hasNext()){
                            Map.Entry<String, HeaderEntry> me = it.next();
                            Iterator<HeaderSet.Header> h = me.getValue().iterator();
                            while(h.hasNext()){
                                    HeaderSet.Header hdr = h.next();
                                    addHeader(me.getKey(), hdr.toString());
                            }
                    }
            }

    	// Set the headers. The Host header is only set when requested
    	Set<Map.Entry<String,HeaderEntry>> hs = httpHeaders.entrySet();
    	Iterator<java.util.Map.Entry<String,HeaderEntry>> it = hs.iterator();
    	while(it.hasNext()) {
    		Map.Entry<String, HeaderEntry> me = it.next();
    		String ke = me.getKey();
    		ArrayList<Header> vl = me.getValue();
    		// The match ignores case. Only the first value is used, through setHeader, and when
    		// hasHost is false any Host header in httpHeaders is dropped.
    		if (ke.equalsIgnoreCase("host")) {
    			if (hasHost && vl.size() > 0) setHeader(ke, vl.get(0).toString());
    		}
    		else {
    			Iterator<Header> vi = vl.iterator();
    			while(vi.hasNext()) 
    				addHeader(ke, vi.next().toString());
    		}
    	}
        // Called only after all headers have been staged, so the native side writes them together
        // with the request line.
        sendHeaders(method, uri, content, proxy);
    }
    
    private native void sendHeaders(String method, String uri, Body content, boolean proxy);

    public native void  sendBody(Body content, int length);
    
    public native Response readResponse();
    
    public ClientTransaction(CachedConnection con, CorrelationID corid) {
        // The native side creates the transaction over the cached connection and returns the
        // handle the superclass keeps.
        super(nativeConstruct(con, corid));
    }

    private static native long nativeConstruct(CachedConnection con, CorrelationID corid);

    public native void addHeader(String name, String value);
    public native void setHeader(String name, String value);
    public native void dispose();
    
    public native boolean canExpectContinue();

    /**
     * Releases the native transaction at collection time when the handle is still non-zero.
     */
    public void finalize() { if (cookie != 0) dispose(); }
}
