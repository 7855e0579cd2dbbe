/*
 * Servlet output stream in which every write, print, println, flush and close is a native method,
 * so none of ServletOutputStream's Java implementations run and all output is handled natively.
 * Its only Java state is cookie, which the package-private constructor sets. Besides the standard
 * overloads it adds write(Document, String), which takes a document and an encoding name.
 */
package com.fenlefen.dwe;

import com.fenlefen.jaxprovider.Document;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class TransactionOutputStream extends ServletOutputStream {
    /**
     * Package-visible, so other classes in this package can read it too; this class only stores
     * it.
     */
    long cookie;

    TransactionOutputStream(long cookie) {
        this.cookie = cookie;
    }

    public native void close() throws java.io.IOException;
    public native void flush() throws java.io.IOException;
    public native void write(byte[] data) throws java.io.IOException;
    public native void write(byte[] data, int offset, int len) throws java.io.IOException;
    public native void write(int value) throws java.io.IOException;
    public native void write(Document document, String encoding) throws java.io.IOException;

    public native void print(boolean value) throws java.io.IOException;
    public native void print(char value) throws java.io.IOException;
    public native void print(double value) throws java.io.IOException;
    public native void print(float value) throws java.io.IOException;
    public native void print(int value) throws java.io.IOException;
    public native void print(long value) throws java.io.IOException;
    public native void print(String value) throws java.io.IOException;
    public native void println() throws java.io.IOException;
    public native void println(boolean value) throws java.io.IOException;
    public native void println(char value) throws java.io.IOException;
    public native void println(double value) throws java.io.IOException;
    public native void println(float value) throws java.io.IOException;
    public native void println(int value) throws java.io.IOException;
    public native void println(long value) throws java.io.IOException;
    public native void println(String value) throws java.io.IOException;

}
