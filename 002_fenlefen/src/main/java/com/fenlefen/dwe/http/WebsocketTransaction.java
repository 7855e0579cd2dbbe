/*
 * Represents a websocket transaction. Its opcode, mask, length, addresses and path are read
 * through native methods from the HTTP library loaded when the class initializes. The Java side
 * holds only the audit settings taken from the initial correlation ID.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dwe.AuditSettings;
import com.fenlefen.dwe.CorrelationID;

import java.net.InetSocketAddress;

public class WebsocketTransaction extends Transaction {
    static {
        System.loadLibrary("HTTP");
    }
    private final AuditSettings settings;

    protected WebsocketTransaction(long cookie, CorrelationID initialCorrelationID) {
        super(cookie);
        // A null correlation ID leaves settings null, so getSettings can return null.
        this.settings = initialCorrelationID != null ? initialCorrelationID.getSettings() : null;
    }

    public native int getOpcode();
    public native int getMask();
    public native int getLength();
    public native InetSocketAddress getPeerLocalAddr();
    public native InetSocketAddress getPeerRemoteAddr();
    public native InetSocketAddress getLocalAddr();
    public native InetSocketAddress getRemoteAddr();
    public native String getPath();

    public AuditSettings getSettings() {
        return settings;
    }
}
