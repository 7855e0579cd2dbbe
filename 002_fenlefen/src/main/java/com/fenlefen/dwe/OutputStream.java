/*
 * Servlet output stream whose every write, print, println, flush and close is native, keyed by a
 * cookie. It also accepts a Document written with a named encoding.
 */
package com.fenlefen.dwe;

import com.fenlefen.jaxprovider.Document;

import javax.servlet.ServletOutputStream;

public class OutputStream extends ServletOutputStream {
    long cookie;

    /**
     * Package-private, so only com.fenlefen.dwe code creates these streams from a cookie.
     */
    OutputStream(long cookie) {
        this.cookie = cookie;
    }

    public native void close();
    public native void flush();
    public native void write(byte[] data);
    public native void write(byte[] data, int offset, int length);
    public native void write(int b);
    public native void write(Document document, String encoding);
    public native void print(boolean b);
    public native void print(char c);
    public native void print(double d);
    public native void print(float f);
    public native void print(int i);
    public native void print(long l);
    public native void print(String s);
    public native void println();
    public native void println(boolean b);
    public native void println(char c);
    public native void println(double d);
    public native void println(float f);
    public native void println(int i);
    public native void println(long l);
    public native void println(String s);
}
