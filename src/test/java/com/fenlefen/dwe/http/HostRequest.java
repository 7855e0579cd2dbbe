/*
 * Plays the native HTTP host's side of one request. The constructor fixes the URI, a Host header,
 * an optional Content-Type and a UTF-8 body, and the getters hand these to the module under test.
 * sendResponse stores the status, reason text, headers and body decoded as UTF-8 in public fields
 * for the test to assert on. isWritable turns false once a nonzero status has been sent, so a
 * module sees that the answer has already gone out.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.vary.VariantObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * A request as the native HTTP host hands it to a path: its headers, URI and body; the answer
 * sent through the transaction is kept.
 */
public class HostRequest extends ServerTransaction {
    private final String uri;
    private final HeaderSet headers = new HeaderSet();
    private final byte[] body;
    /**
     * Public and mutable so a test can send another method; POST by default.
     */
    public String verb = "POST";
    /**
     * Stays null unless a test sets it, as TrafficMonitorTest does to have the request recorded.
     */
    public VariantObject opEvent;
    public int status;
    public String info;
    public HeaderSet responseHeaders;
    public String responseBody;

    public HostRequest(String uri, String contentType, String body) {
        super(0);
        this.uri = uri;
        this.body = body.getBytes(StandardCharsets.UTF_8);
        headers.addHeader("Host", "127.0.0.1:8080");
        // A null content type leaves the header out, as for the body-less websocket upgrade.
        if (contentType != null)
            headers.addHeader("Content-Type", contentType);
    }

    public HeaderSet getHeaders() {
        return headers;
    }

    public String getVerb() {
        return verb;
    }

    public String getRequestURI() {
        return uri;
    }

    public URI getTransactionURI() throws URISyntaxException {
        // Parsed on each call, so a malformed URI such as "/greet?a=|" surfaces here as
        // URISyntaxException.
        return new URI(uri);
    }

    public ContentSource getSource() {
        return new ByteArrayContentSource(body);
    }

    public InetSocketAddress getLocalAddr() {
        return new InetSocketAddress("127.0.0.1", 8080);
    }

    public InetSocketAddress getRemoteAddr() {
        return new InetSocketAddress("127.0.0.1", 40000);
    }

    public VariantObject getOPEvent() {
        return opEvent;
    }

    public boolean isWritable() {
        // True until sendResponse stores a nonzero status, so it tracks whether an answer was
        // sent.
        return status == 0;
    }

    public void sendResponse(int status, String info, HeaderSet headers, Body body, int flags) throws IOException {
        this.status = status;
        this.info = info;
        this.responseHeaders = headers;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null body leaves the buffer empty, so responseBody becomes "" and not null.
        if (body != null)
            body.write(out, 0);
        responseBody = out.toString("UTF-8");
    }
}
