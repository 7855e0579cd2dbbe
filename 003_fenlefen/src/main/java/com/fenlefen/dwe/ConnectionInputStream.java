/*
 * Exposes a native connection as an InputStream. Both array reads funnel into the native ranged
 * read, and the stream is registered with the current thread's disposer.
 */
package com.fenlefen.dwe;

import com.fenlefen.system.Disposable;
import com.fenlefen.system.Disposer;

import java.io.IOException;
import java.io.InputStream;

public class ConnectionInputStream extends InputStream implements Disposable {

    private long cookie;

    public native void dispose();

    public ConnectionInputStream(long cookie) {
        this.cookie = cookie;
        // Registering here ties the native handle's release to the thread's disposal scope.
        Disposer.addDisposableForThread(this);
    }
    private byte [] onebyte;
    public int read() throws IOException {
        if  (onebyte==null) onebyte = new byte[1]; 
        // Masking with 0xff keeps byte 0xFF as 255 instead of -1; any read count other than 1 is
        // reported as end of stream.
        return read(onebyte) == 1 ? onebyte[0] & 0xff : -1;
    }
    public int read(byte [] array) { return read(array,0,array.length); }
    public native int read(byte [] array,int start,int length);

    public native void close();
}
