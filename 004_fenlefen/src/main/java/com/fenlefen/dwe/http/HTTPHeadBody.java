/*
 * Models a body that has a length but no bytes. The nested ContentSource returns the length given
 * at construction along with a shared empty stream, and its buffering, purging and relaying
 * methods do nothing. The Body overrides report that no content is available and ignore parsing,
 * writing and purging.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dwe.ContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Body of a response to a HEAD request: reports a content length but carries no content.
 */
public class HTTPHeadBody extends Body {
    public static class HTTPHeadBodyContentSource extends ContentSource {
        private final long length;
        /**
         * One stream is shared by all instances; a zero-length ByteArrayInputStream reports
         * end-of-stream on its first read.
         */
        private static final InputStream emptyStream = new ByteArrayInputStream(new byte[0]);

        public HTTPHeadBodyContentSource(long l) {
            length = l;
        }

        public InputStream getInputStream() throws IOException {
            return emptyStream;
        }

        public long getLength() throws IOException {
            return length;
        }

        public void buffer() throws IOException {}

        public void purge() {}

        public void relay(OutputStream os, boolean closeWhenDone) throws IOException {}
    }

    public HTTPHeadBody(HeaderSet hs, long len,ContentType ct) {
        super(hs,ct);
        // The length is passed straight through, so getLength reports len even though no bytes are
        // ever produced.
        initSource(new HTTPHeadBodyContentSource(len), null);
    }

    public boolean contentAvailable() {
        return false;
    }

    protected void parse(InputStream in) throws IOException {}

    public void writeContent(OutputStream os, int consumer) throws IOException {}

    protected void purgeContent() {}
}
