/*
 * Lets a test run a server transaction with no network: the request has one Content-Type header
 * and a fixed body, and sendResponse keeps only the status code and body for later assertions,
 * dropping the reason text, headers and flags.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.vary.VariantObject;

import java.net.InetSocketAddress;

/**
 * Test double of the transaction the native host hands in: the request headers and body are
 * given, the response sent is recorded.
 */
public class FakeServerTransaction extends ServerTransaction {

    private final HeaderSet headers = new HeaderSet();
    private final byte[] body;
    /**
     * Public so a test can read the last code sent; stays 0 until a response is sent.
     */
    public int responseStatus;
    public Body responseBody;

    public FakeServerTransaction(String contentType, byte[] body) {
        super(0);
        headers.addHeader("Content-Type", contentType);
        this.body = body;
    }

    @Override
    public HeaderSet getHeaders() {
        return headers;
    }

    @Override
    public ContentSource getSource() {
        // A new content source is built on each call, all over the same array.
        return new ByteArrayContentSource(body);
    }

    @Override
    public InetSocketAddress getLocalAddr() {
        return new InetSocketAddress("127.0.0.1", 8080);
    }

    @Override
    public VariantObject getOPEvent() {
        return null;
    }

    @Override
    public boolean isWritable() {
        // Always writable, so each further send overwrites the recorded status and body.
        return true;
    }

    @Override
    public void sendResponse(int code, String text, HeaderSet responseHeaders, Body responseBody, int flags) {
        this.responseStatus = code;
        this.responseBody = responseBody;
    }
}
