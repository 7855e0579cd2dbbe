/*
 * Exposes a native connection as an OutputStream. Single-byte and whole-array writes funnel into
 * the native ranged write, and the stream is registered with the current thread's disposer.
 */
package com.fenlefen.dwe;

import com.fenlefen.system.Disposable;
import com.fenlefen.system.Disposer;

import java.io.IOException;
import java.io.OutputStream;

public class ConnectionOutputStream extends OutputStream implements  Disposable {

    private long cookie;

    public native void dispose();

    public ConnectionOutputStream(long cookie) {
        this.cookie = cookie;
        Disposer.addDisposableForThread(this);
    }

    byte [] onebyte;
    public void write(int data) throws IOException {
        if (onebyte==null) onebyte = new byte[1];
        onebyte[0] = (byte)data;
        // The one-byte buffer is allocated on first use and reused for later single-byte writes.
        write(onebyte);
    }
    public void write(byte [] array) { write(array,0,array.length); }
    public native void write(byte [] array,int start,int length);
    public native void close();
}
