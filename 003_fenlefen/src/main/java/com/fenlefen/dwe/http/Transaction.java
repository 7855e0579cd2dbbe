/*
 * Wraps a native HTTP transaction identified by an opaque long handle; nearly every accessor is a
 * native method backed by the HTTP library loaded when the class initializes. The one Java helper,
 * separateHeaders, splits the content-* headers off an HTTP header set into a new set and changes
 * the set it is given.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dwe.ContentSource;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.statistics.IMetricsTransaction;
import com.fenlefen.vary.VariantObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class Transaction implements IMetricsTransaction
{
    static
    {
        // The library must be loaded before any native method of this class runs, so it is loaded
        // in the static initializer.
        System.loadLibrary("HTTP");
    }

    /**
     * Handle to the native transaction, supplied by subclasses or native code through the
     * constructor and never created in Java.
     */
    protected long cookie;

    protected Transaction(long cookie)
    {
        this.cookie = cookie;
    }

    public native InetSocketAddress getLocalAddr();

    public native InetSocketAddress getRemoteAddr();

    public native X509Certificate getRemoteCert();

    public native String getCipherName();

    public native ContentSource getSource();

    public native OutputStream getOutputStream();

    public native long getTime(int index);

    public native void via(Transaction txn);

    public native long getBytesSent();

    public native long getBytesReceived();

    public native boolean isWritable();

    /**
     * Moves the content-* headers (except content-length) out of the given
     * HTTP headers and returns them as a separate set of body headers.
     */
    public static HeaderSet separateHeaders(HeaderSet httpHeaders) 
    {
        HeaderSet bodyHeaders = new HeaderSet();
        // Entries are removed through this iterator rather than through the map, so the loop can
        // keep going after a removal.
        Iterator<Map.Entry<String,HeaderSet.HeaderEntry>> iter = httpHeaders.entrySet().iterator();
        while (iter.hasNext()) { 
            Map.Entry<String, HeaderSet.HeaderEntry> entry = iter.next();
            String name = entry.getKey();
            // Lowercasing makes the prefix test case-insensitive, so "Content-Type" and
            // "CONTENT-TYPE" both match.
            String lowname = name.toLowerCase();
            if (lowname.startsWith("content-")) {
                if (!lowname.equals("content-length")) {
                    ArrayList<HeaderSet.Header> headerValues = entry.getValue();
                    for (int i = 0; i < headerValues.size(); i++) { 
                        HeaderSet.Header h = headerValues.get(i);
                        bodyHeaders.setHeader(entry.getKey(), h.toString());
                    }
                }
                // Runs for every content-* header, content-length included, so content-length is
                // dropped from httpHeaders but never copied into bodyHeaders.
                iter.remove();
            }
        }
        return bodyHeaders;
    }

    public native VariantObject getOPEvent();

}
