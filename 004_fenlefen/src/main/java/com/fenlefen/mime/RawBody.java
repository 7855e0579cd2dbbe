/*
 * Keeps a body's bytes unparsed. parse copies the input into a ContentBuffer once, and the length,
 * writing and purging all work on that buffered source.
 */
package com.fenlefen.mime;

import com.fenlefen.dwe.ContentBuffer;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.system.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RawBody extends Body {
        public static final class Factory implements BodyFactory {
                /**
                 * The factory creates a body with no content. rawSource stays null until
                 * parse(InputStream) runs.
                 */
                public Body createBodypart(HeaderSet headersSource,
                                ContentType contentType) {
                        return new RawBody(headersSource, contentType);
                }
        }

        private ContentSource rawSource = null;

        @Override
        public long getContentLength(int options) throws IOException {
                // rawSource is only set by parse(InputStream), so the inherited parse() runs
                // before the length is read from the source.
                parse();
                return rawSource.getLength();
        }

        @Override
        public boolean contentAvailable() {
                return rawSource != null;
        }

        /**
         * Constructs a new RawBody from the given headers and MIME
         * ContentType
         */
        public RawBody(HeaderSet headersSource, ContentType contentType) {
                super(headersSource, contentType);
        }

        /**
         * Parses the message body from an InputStream
         */
        @Override
        public void parse(InputStream input) throws IOException {
                // A second parse is a no-op. The content already buffered is kept, and the new
                // input is not read.
                if (this.rawSource != null) {
                        return;
                }

                ContentBuffer cb = new ContentBuffer();
                // The whole input is relayed into the buffer. The buffer is closed before asSource
                // exposes it for reading.
                Util.relay(input, cb);
                cb.close();
                this.rawSource = cb.asSource();
        }

        @Override
        public void writeContent(OutputStream output, int options) throws IOException {
                // Each write takes a new input stream from the source and closes it afterwards.
                // The output stream is left open for the caller.
                try (InputStream is = this.rawSource.getInputStream()){
                    Util.relay(is, output);
                }
        }

        @Override
        public void purgeContent() {
                // Purging releases the buffer and clears the field, so contentAvailable reports
                // false and a later parse reads its input again.
                if (rawSource != null) {
                        rawSource.purge();
                        rawSource = null;
                }
        }
}
