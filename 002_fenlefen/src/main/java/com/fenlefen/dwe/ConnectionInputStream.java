/*
 * Input stream over a native connection identified by a cookie, where bulk read, close and dispose
 * are native. Each instance registers with the Disposer for the current thread as soon as it is
 * built.
 */
package com.fenlefen.dwe;

import com.fenlefen.dispose.Disposable;
import com.fenlefen.dispose.Disposer;

import java.io.IOException;
import java.io.InputStream;

public class ConnectionInputStream extends InputStream implements Disposable  {
    private long cookie;
    private byte[] onebyte;

    public native void dispose();
    
    public ConnectionInputStream(long cookie) {
        this.cookie = cookie;
        Disposer.addDisposableForThread(this);
    }

    public int read() throws IOException {
        if (onebyte == null) onebyte = new byte[1];
        // The mask returns the byte as 0 to 255, so a 0xff byte gives 255 and not -1, and any
        // count other than 1, including 0, is reported as end of stream.
        return read(onebyte) == 1? onebyte[0] & 0xff: -1;
    }
    
    public int read(byte[] data) throws IOException {
        return read(data, 0, data.length);
    }
    
    public native int read(byte[] data, int off, int length) throws IOException;

    public native void close() throws IOException;
}
