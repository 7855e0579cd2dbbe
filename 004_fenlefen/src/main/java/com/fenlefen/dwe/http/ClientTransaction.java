/*
 * Runs the client side of one HTTP exchange, mostly through native methods loaded from the "HTTP"
 * library. Each instance wraps a native handle, either passed in directly or created by
 * nativeConstruct from a cached connection and a correlation ID. The public sendHeaders copies the
 * caller's content headers and connection headers into the native header set. It then starts the
 * request through one of two private native send methods. Body sending, header closing and
 * response reading are further native calls on the same handle, and finalize releases the handle
 * through dispose when it is nonzero.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.TimeoutException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ClientTransaction extends HTTPTransaction {
    static {
        System.loadLibrary("HTTP");
    }
    
    public static native String basicAuthString(String username,String password);
    public native CachedConnection getConnection();
    public native String digestAuthString(String username,String authenticate,String algorithm,String method,String uri);
    
    /**
     * Integer codes for the authentication schemes, with 0 meaning no authentication.
     */
    public final static int AUTH_NONE=0;
    public final static int AUTH_DIGEST=1;
    public final static int AUTH_BASIC=2;
    public final static int AUTH_NEGOTIATE=3;
    
    /**
     * Package-private: wraps a native handle that already exists instead of creating a new one.
     */
    ClientTransaction(long cookie) {
        super(cookie);
    }
    
    public ClientTransaction(CachedConnection con,CorrelationID corid) {
        super(nativeConstruct(con,corid));
    }
    
    /**
     * contentHeaders may be null, but connectionHeaders is dereferenced without a check and must
     * not be. A header with several values gets one addHeader call per value.
     */
    public void sendHeaders(String verb,String url,Body content,HeaderSet connectionHeaders,HeaderSet contentHeaders,boolean includeHost,boolean proxy,boolean startOutput) throws IOException {
        if (contentHeaders!=null) {
            for (Map.Entry<String,HeaderSet.HeaderEntry> entry: contentHeaders.entrySet()) {
                for (HeaderSet.Header value: entry.getValue())
                    addHeader(entry.getKey(),value.toString());
            }
        }                    

        for (Map.Entry<String,HeaderSet.HeaderEntry> entry: connectionHeaders.entrySet()) {
            String key=entry.getKey();                
            ArrayList<HeaderSet.Header> values=entry.getValue();
            // only the first Host value is used, and only when requested
            if (key.equalsIgnoreCase("host")) {
                if (includeHost && values.size()>0)
                    setHeader(key,values.get(0).toString());
            }
            else {   
                for (HeaderSet.Header value: values)
                    addHeader(key,value.toString());
            }
        }
        // startOutput picks the native sendHeaders; otherwise sendOnlyHeaders is used. Both
        // receive the same verb, URL, body and proxy flag, and both run after every header above
        // has been added.
        if (startOutput)
            sendHeaders(verb,url,content,proxy);
        else 
            sendOnlyHeaders(verb,url,content,proxy);
    }
    
    private native void sendHeaders(String verb,String url,Body content,boolean proxy) throws IOException;
    private native void sendOnlyHeaders(String verb,String url,Body content,boolean proxy) throws IOException;
    public native void closeHeaders();
    public native void startBody();
    public native void sendBody(Body content,int mark) throws IOException;
    public native Response readResponse() throws IOException,TimeoutException;
    private static native long nativeConstruct(CachedConnection con,CorrelationID corid);
    public native void addHeader(String key,String value);
    public native void setHeader(String key,String value);
    public native void dispose();
    public native void setResponseCode(int code);
    public native boolean canExpectContinue();
    public native boolean isUpgrade();
    
    /**
     * The nonzero check keeps dispose from running on a transaction whose handle is zero.
     */
    public void finalize() {
        if (cookie!=0) {
            dispose();
        }
    }
}
