package com.fenlefen.dwe.http;

import com.fenlefen.dwe.ContentSource;
import com.fenlefen.statistics.IMetricsTransaction;
import com.fenlefen.vary.VariantObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;

/**
 * Java peer of a native transaction. Every native accessor resolves its object through the handle
 * held in cookie.
 */
public class Transaction implements IMetricsTransaction
{
    /* this field holds the handle of the native object */
    protected long cookie;

    public native InetSocketAddress getLocalAddr();
    public native InetSocketAddress getRemoteAddr();
    public native X509Certificate getRemoteCert();
    public native String getCipherName();

    /* obtain the data source to pull the body and headers of the transaction */
    public native ContentSource getSource();

    /* obtain an output stream which can write the body of the transaction */
    public native OutputStream getOutputStream();
    @Override
    public native long getTime(int which);
    public native void via(Transaction t);
    @Override
    public native long getBytesSent();
    @Override
    public native long getBytesReceived();
    public native boolean isWritable();

    public native VariantObject getOPEvent();

    /**
     * p is the native handle. It is stored as-is and never checked here.
     */
    protected Transaction(long p)
    {
        cookie = p;
    }

    static
    {
        // Loading happens at class initialisation, before any native call can run.
        System.loadLibrary("HTTP");
    }
}
