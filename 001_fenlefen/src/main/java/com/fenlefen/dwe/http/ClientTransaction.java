/*
 * Wraps a client-side HTTP transaction whose state lives behind the inherited cookie handle, and
 * nearly every operation is a native call. The Java logic is in sendHeaders. It pushes content
 * headers and then connection headers into the native header list, then asks native code to emit
 * the request, either starting the body too or sending only the headers. finalize disposes the
 * native side while the handle is still nonzero. The static initializer loads the HTTP library
 * when the class is initialized.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ClientTransaction extends HTTPTransaction {
    private static native long nativeConstruct(CachedConnection con, CorrelationID correlation);

    public native void addHeader(String name, String value);
    @Override
    public native void setHeader(String name, String value);
    public native CachedConnection getConnection();
    public native void dispose();

    public native void setResponseCode(int responseCode);

    public native boolean canExpectContinue();
    public native boolean isUpgrade();

    ClientTransaction(long cookie) {
        super(cookie);
    }

    public ClientTransaction(CachedConnection con, CorrelationID corid) {
        super( nativeConstruct(con, corid) );
    }

    /**
     * contentHeaders may be null and is then skipped, but connectionHeaders is iterated without a
     * check and must be non-null.
     */
    public void sendHeaders(String verb, String url, Body content, HeaderSet connectionHeaders, HeaderSet contentHeaders, boolean sendHost, boolean proxy, boolean autoStartBody) throws IOException {

        if (contentHeaders != null) {
            for (java.util.Map.Entry<String, HeaderSet.HeaderEntry> entry : contentHeaders.entrySet()) {
                for (HeaderSet.Header value : entry.getValue()) {
                    addHeader(entry.getKey(), value.toString());
                }
            }
        }

        for (java.util.Map.Entry<String, HeaderSet.HeaderEntry> entry : connectionHeaders.entrySet()) {
            String entryKey 	= entry.getKey();
            ArrayList<HeaderSet.Header>  entryValue	= entry.getValue();
            // Host is matched case-insensitively and set rather than added, so at most one Host
            // value goes out: the first one, and only when sendHost is true. With sendHost false,
            // any Host entry is dropped.
            if (entryKey.equalsIgnoreCase("host")) {
                if (sendHost && entryValue.size() > 0) {
                    setHeader(entryKey, entryValue.get(0).toString());
                }
            } else {
                for (HeaderSet.Header value : entryValue) {
                    addHeader(entryKey, value.toString());
                }
            }
        }
        // autoStartBody picks the native overload that also starts the body; otherwise the native
        // call that sends only the headers is used.
        if (autoStartBody) sendHeaders(verb, url, content, proxy);
        else sendOnlyHeaders(verb, url, content, proxy);
    }

    private native void sendHeaders(String verb, String url, Body content, boolean proxy) throws IOException;
    private native void sendOnlyHeaders(String verb, String url, Body content, boolean proxy) throws IOException;

    public native void  closeHeaders();
    public native void  startBody();
    public native void  sendBody(Body content, int maxChunkSize) throws IOException;
    public native Response readResponse() throws IOException;

    public native String digestAuthString(String domain, String nonce, String user, String password, String uri);
    public static native String basicAuthString(String user, String password);

    @Override
    public void finalize() {
        if (cookie != 0L) this.dispose();
    }

    public static final int AUTH_NONE = 0;
    public static final int AUTH_DIGEST = 1;
    public static final int AUTH_BASIC = 2;
    public static final int AUTH_NEGOTIATE = 3;

    static {
        System.loadLibrary("HTTP");
    }

}
