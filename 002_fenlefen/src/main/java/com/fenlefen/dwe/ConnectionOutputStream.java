/*
 * Output stream over a native connection identified by a cookie, where bulk write, close and
 * dispose are native. Each instance registers with the Disposer for the current thread when it is
 * built.
 */
package com.fenlefen.dwe;

import com.fenlefen.dispose.Disposable;
import com.fenlefen.dispose.Disposer;

import java.io.IOException;

public class ConnectionOutputStream extends java.io.OutputStream implements Disposable {
    private long cookie;
    byte[] onebyte;

    public native void dispose();
    
    public ConnectionOutputStream(long cookie) {
        this.cookie = cookie;
        Disposer.addDisposableForThread(this);
    }

    public void write(int b) throws IOException {
        if (onebyte == null) onebyte = new byte[1];
        // The cast keeps only the low eight bits of b, and the one-byte buffer is reused by later
        // calls.
        onebyte[0] = (byte)b;
        write(onebyte);
    }
    
    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    public native void write(byte[] data, int off, int length) throws IOException;

    public native void close() throws IOException;
}
