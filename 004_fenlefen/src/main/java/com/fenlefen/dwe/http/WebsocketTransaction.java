/*
 * Gives Java access to a native websocket transaction's current frame (opcode, mask, length, path)
 * and the peer's local and remote addresses, through the HTTP library.
 */
package com.fenlefen.dwe.http;

import java.net.InetSocketAddress;

public class WebsocketTransaction extends Transaction {
    static {
        System.loadLibrary("HTTP");
    }

    protected WebsocketTransaction(long cookie) {
        super(cookie);
    }

    public native int getOpcode ();
    public native int getMask ();
    public native int getLength ();
    public native InetSocketAddress getPeerLocalAddr ();
    public native InetSocketAddress getPeerRemoteAddr ();
    public native String getPath ();

}
