/*
 * Abstract MIME body part. It holds either raw source bytes (a ContentSource still in its transfer
 * encoding) or content already decoded by a subclass, as reported by contentAvailable. create
 * looks up a BodyFactory by content type in a static pattern tree, lets it build the subclass, and
 * then attaches the source with its Content-Transfer-Encoding. Reads decode the source with
 * sourceEncoding. Writes encode with the encoding named in the headers, and relay the bytes
 * untouched when both encodings match. Each body registers with its thread's Disposer when
 * constructed, and dispose purges both the source and the subclass content.
 */
package com.fenlefen.mime;

import com.sun.mail.util.QPDecoderStream;
import com.sun.mail.util.QPEncoderStream;
import com.fenlefen.common.util.ByteCounterOutputStream;
import com.fenlefen.common.util.StringTree;
import com.fenlefen.dwe.ContentBuffer;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.system.Base64DecodingInputStream;
import com.fenlefen.system.Base64EncodingOutputStream;
import com.fenlefen.dispose.Disposable;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Body implements Disposable {
    /**
     * Holds bytes in the encoding recorded in sourceEncoding. It is null when the body was created
     * without a source.
     */
    private ContentSource source;

    public abstract boolean contentAvailable();

    /**
     * Only valid before content is decoded. With decoded content an Error is thrown instead of
     * buffering.
     */
    public void bufferInput() throws IOException {
        if (contentAvailable())
            throw new Error("attempt to buffer input for decoded body");

        source.buffer();
    }
    
    public ContentSource getSource() {
    	return source;
    }

    /**
     * Return an InputStream that returns the bytes of the input data after
     * applying the Content-Transfer-Encoding.
     * If the {@code flags} argument includes {@link #RETAIN_XFER_ENCODING_ON_READ},
     * then this InputStream returns the bytes as they are in the source,
     * before the Content-Transfer-Encoding is applied.
     * If the {@code flags} argument does not include {@link #CAN_INVALIDATE},
     * then the source is buffered first.
     */
    public InputStream getInputStream(int flags)
    throws IOException 
    {
        // Decoded content is written again, without transfer encoding, into a ContentBuffer that
        // replaces the old source. In this branch RETAIN_XFER_ENCODING_ON_READ has no effect.
        boolean decoded = contentAvailable();

    	if (decoded) {
    		ContentBuffer content = new ContentBuffer();

    		if (source!=null) source.purge();

    		writeContent(content, flags);
    		content.close();
    		source = content.asSource();

    		return source.getInputStream();
    	}

    	// Example: flags 0 buffers the source and returns a decoding stream. Flags 36
    	// (CAN_INVALIDATE | RETAIN_XFER_ENCODING_ON_READ) return the raw stream with no buffering.
    	if ((flags & CAN_INVALIDATE) == 0)
    		source.buffer();

        if ((flags & RETAIN_XFER_ENCODING_ON_READ) != 0)
            return source.getInputStream();
        else
            return inputStreamForXferEncoding(source.getInputStream(), sourceEncoding);
    }

    /**
     * create falls back to this type when none is given. It is the same type as
     * CT_APP_OCTET_STREAM, but a separate instance.
     */
    public static final ContentType CT_DEFAULT = new ContentType(ContentType.Authority.MIME, "application/octet-stream");
    public static final ContentType CT_TEXT_PLAIN = new ContentType(ContentType.Authority.MIME, "text/plain");
    public static final ContentType CT_APP_OCTET_STREAM = new ContentType(ContentType.Authority.MIME, "application/octet-stream");
    public static final ContentType CT_MULTIPART_RELATED = new ContentType(ContentType.Authority.MIME, "multipart/related");
    public static final ContentType CT_XOP_APPLICATION_XML = new ContentType(ContentType.Authority.MIME, "application/xop+xml");
    public static final ContentType CT_TEXT_XML_UTF8 = new ContentType(ContentType.Authority.MIME, "text/xml");

    static {
        // The charset parameter is attached here, at class initialisation, not where the constant
        // is declared.
        CT_TEXT_XML_UTF8.put("charset", "utf-8");
    }

    protected final ContentType contentType;
    private final HeaderSet headers;
    private CompoundBody parent;
    private String sourceEncoding;

    public CompoundBody getParent() {
		return parent;
	}

	public HeaderSet getHeaders() {
        return headers;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getContentId() {
    	return getHeaders().getHeader("Content-Id");
    }

    /**
     * Decoded content is measured by writing it through a counter with the same flags, so a
     * Content-Transfer-Encoding header enlarges the result. Otherwise the source's length is
     * returned, in the source encoding, whatever the flags.
     */
    public long getContentLength(int flags) throws IOException {
        if (contentAvailable()) {
        	ByteCounterOutputStream counter = new ByteCounterOutputStream();
        	write(counter, flags);        
        	counter.close();
        	return counter.getByteCount();
    	} else
            return getSource().getLength();
    }

    protected void setParent(CompoundBody parent_) {
        parent = parent_;
    }

    /**
     * Swallows close and flush, so closing an encoder wrapped around it for 7bit, 8bit or
     * quoted-printable output leaves the caller's stream open.
     */
    static class StopperStream extends FilterOutputStream
    {
        public void close() {}
        public void flush() {}
        StopperStream(OutputStream is)
        {
            super(is);
        }
    }
	
    /**
     * Ignores close, so a reader can close what it was handed without closing the stream below.
     */
    static class StopperInputStream extends FilterInputStream
    {
        StopperInputStream(InputStream is)
        {
            super(is);
        }

        public void close() {}
    }

    /**
     * Maps type patterns to factories. The "*" entry below creates RawBody for any type without a
     * more specific match; the others give multipart, XML, JSON, form, DIME and zip bodies.
     */
    private static StringTree<BodyFactory> factories = new StringTree<BodyFactory>();

    public static void registerFactory(String pattern, BodyFactory factory) {
        Trace.debug("register Mime Body factory of type \"" + factory.getClass() + "\" for bodyparts of type \"" + pattern + "\"");
        factories.add(pattern, factory);
    }

    /**
     * After fini, create cannot be used: factories is null, so find throws NullPointerException.
     */
    public static void fini() {
        factories = null;
    }

    static {
        registerFactory("*", new BodyFactory() {
            public Body createBodypart(HeaderSet headers, ContentType contentType) {
                return new RawBody(headers, contentType);
            }
        });
        registerFactory("multipart/*", new Multipart.Factory());
        registerFactory("text/xml", new XMLBody.Factory());
        registerFactory("application/xml", new XMLBody.Factory());
        registerFactory("application/soap+xml", new XMLBody.Factory());
        registerFactory("application/xop+xml", new XMLBody.Factory());
        registerFactory("application/json", new JSONBody.Factory());
        registerFactory(FormURLEncodedBody.APPLICATION_FORM_URL_ENCODED, new FormURLEncodedBody.Factory());
        registerFactory("application/dime", new com.fenlefen.mime.dime.Dime.Factory());
        registerFactory("application/zip", new com.fenlefen.mime.zip.ZipPart.Factory());
    }

    /**
     * Example: a null type becomes CT_DEFAULT (application/octet-stream), which only the "*" entry
     * matches, giving a RawBody. With null headers there is no transfer encoding, and with a null
     * source the body is left without one.
     */
    public static Body create(HeaderSet headers, ContentType ct, ContentSource source) {
        if (ct == null)
            ct = CT_DEFAULT;

        String type = ct.getType();
        if (type == null)
            type = "";

        BodyFactory factory = factories.find(type);

        if (Trace.isDebugEnabled()) Trace.debug("handle type " + type + " with factory " + factory.getClass());

        String encoding = headers == null ? null : headers.getHeader("Content-Transfer-Encoding");
        // Trace output from the factory is indented one level. The finally block restores the
        // indent even if createBodypart throws.
        Trace.indentEnter();
        try {
        	Body body = factory.createBodypart(headers, ct);
        	if (source != null)
        		body.initSource(source, encoding);
        	return body;
        }
        finally {
        	Trace.indentLeave();
        }
    }

    /**
     * With null headers, a fresh set holding only Content-Type is built. Headers that are passed
     * in are kept as given, without checking that they agree with contentType.
     */
    protected Body(HeaderSet headers, ContentType contentType) {
        if (headers == null) {
            this.headers = new HeaderSet();
            this.headers.setHeader("Content-Type", contentType);
        } else {
            this.headers = headers;
        }
        this.contentType = contentType;
        Disposer.addDisposableForThread(this);
    }

    protected abstract void parse(InputStream is)
    throws IOException;

    /**
     * Does nothing once content is decoded. Otherwise it needs a source, decodes it through
     * sourceEncoding, and closes the stream even if the subclass parse throws.
     */
    public final void parse()
    throws IOException {
        if (contentAvailable())
            return;
        InputStream is = inputStreamForXferEncoding(source.getInputStream(), sourceEncoding);
        try {
            parse(is);
        } finally {
            is.close();
        }
    }

    /**
     * Passing the current source again is a no-op and does not purge it. A different previous
     * source is purged before it is replaced.
     */
    public void initSource(ContentSource source, String encoding) {
        if (this.source == source)
            return;
        if (this.source != null)
            this.source.purge();
        this.source = source;
        sourceEncoding = encoding;
    }

    /**
     * This is the encoding used on output. It can differ from sourceEncoding, which describes the
     * stored bytes.
     */
    public String getContentEncoding() {
        Object o = headers.get("Content-Transfer-Encoding");
        return o != null ? o.toString() : null;
    }

    /**
     * The content type is not consulted. Null, 8bit, binary or any other value gives false.
     */
    private boolean is7bit(ContentType ct, String encoding)
    {
        if (encoding != null &&
            (encoding.equalsIgnoreCase("7bit") ||
             encoding.equalsIgnoreCase("quoted-printable") ||
             encoding.equalsIgnoreCase("base64")))
        {
            return true;
        }
        return false;
    }


    /**
     * Examples: image/png gives base64, text/plain with charset=us-ascii gives 7bit, and text/html
     * or application/xml without an ascii charset gives quoted-printable.
     */
    private String get7BitEncodingForContentType(ContentType ct)
    {
        if (!ct.getMainType().equals("text") &&
            !ct.getType().startsWith("application/xml"))
        {
            return "base64";
        }
        String charset = ct.get("charset");
        if (charset != null &&
            charset.toLowerCase().contains("ascii"))
        {
            return "7bit";
        }
        return "quoted-printable";
    }


    /**
     * Only the header changes here. The content itself is encoded later, when write reads the new
     * header.
     */
    public void sevenbit() throws IOException {
        if (is7bit(contentType, getContentEncoding()))
            return;
        String newEncoding = get7BitEncodingForContentType(contentType);
        headers.setHeader("Content-Transfer-Encoding", newEncoding);
        Trace.debug("added content transfer encoding " + newEncoding + " to " + this);
    }

    /**
     * Output the content to an OutputStream applying the Content-Transfer-Encoding if specified.
     * If the {@code flags} argument includes {@link #WRITE_NO_CTE}, then the Content-Transfer-Encoding
     * will not be applied.
     * This overrides any other flags that specify how to interpret the Content-Transfer-Encoding header
     */
    public final void write(OutputStream os, int flags)
    throws IOException {
        
        // WRITE_NO_CTE drops the header's encoding, so the content goes out without transfer
        // encoding.
        String outputEncoding;
        if ((flags & WRITE_NO_CTE) == 0)
        {
            Object outputEncodingO = headers.get("Content-Transfer-Encoding");
            outputEncoding = outputEncodingO == null ? null : outputEncodingO.toString();
        }
        else
            outputEncoding = null;

        if (contentAvailable()) {
            // The encoder is closed only when a wrapper was created, so that base64 or
            // quoted-printable trailing bytes are flushed.
            OutputStream eos = outputStreamForXferEncoding(os, outputEncoding);
            writeContent(eos, flags);
            if (eos!=os)
            	eos.close();
            
        } else if (source != null) {
    		// When there is neither decoded content nor a source, nothing is written.
    		if ((flags & CAN_INVALIDATE) == 0)
    			source.buffer();

            // The comparison is case-sensitive. Base64 in both places is relayed raw, while
            // "BASE64" against "base64" takes the decode-and-re-encode path below.
            if (outputEncoding == sourceEncoding ||
                    (sourceEncoding != null && outputEncoding != null &&
                    sourceEncoding.equals(outputEncoding))) {
                // PUSH_WRITE reaches the source only as the boolean passed to relay.
                source.relay(os, (flags & PUSH_WRITE)!=0);
            } else {
                // Example: a quoted-printable source with a base64 header is decoded and then
                // re-encoded into os.
                InputStream input = inputStreamForXferEncoding(source.getInputStream(), sourceEncoding);
                try {
                    OutputStream output = outputStreamForXferEncoding(os, outputEncoding);
                    try {
                        Util.relay(input, output);
                    } finally {
                        if (output != os)
                        	output.close();
                    }
                } finally {
                    input.close();
                }
            }
        }
    }

    /**
     * Output the content to an OutputStream WITHOUT any Content-Transfer-Encoding applied
     */
    public abstract void writeContent(OutputStream output, int flags)
    throws IOException;

    /**
     * An unknown encoding throws Error, not IOException, so callers that catch IOException do not
     * see it.
     */
    private InputStream inputStreamForXferEncoding(InputStream is, String encoding) {
        if (encoding == null ||
            encoding.equalsIgnoreCase("7bit") ||
            encoding.equalsIgnoreCase("8bit") ||
            encoding.equalsIgnoreCase("binary")) {
            return is;
        } else if (encoding.equalsIgnoreCase("base64")) {
            return new Base64DecodingInputStream(is);
        } else if (encoding.equalsIgnoreCase("quoted-printable")) {
            return new QPDecoderStream(is);
        } else {
            throw new Error("unhandled Content-Transfer-Encoding " + encoding);
        }
    }

    /**
     * Turns a bare CR, a bare LF and a CRLF each into a single CRLF. Example: "a\rb" becomes a,
     * CRLF, b, and "\r\n" gives one CRLF, because the LF emits it while the preceding CR was held
     * back.
     */
    static class CRLFNormalOutputStream extends FilterOutputStream {
        int last = -1;
        OutputStream down;
        CRLFNormalOutputStream(OutputStream down) {
            super(down);
            this.down = down;
        }
        private static byte[] CRLF = "\r\n".getBytes();
        public void write(int b) throws IOException {
            switch (b) {
            case '\r':
                if (last == '\r')
                    down.write(CRLF);
                break;

            case '\n':
                down.write(CRLF);
                break;

            default:
                if (last == '\r')
                    down.write(CRLF);
                // -1 only arrives from close. It flushes a held trailing CR without writing a data
                // byte.
                if (b != -1)
                    down.write(b);
                break;
            }
            last = b;
        }
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }
        public void close() throws IOException {
            write(-1);
            super.close();
        }
        public void write(byte[] b, int o, int l) throws IOException {
        	for (int x = 0; x < l; x++)
        		write(b[x+o] & 0xff);
        }
    }

    private OutputStream outputStreamForXferEncoding(OutputStream os, String encoding) {
        if (encoding == null || encoding.equalsIgnoreCase("binary")) {
            return os;
        } else if (encoding.equalsIgnoreCase("7bit") || encoding.equalsIgnoreCase("8bit")) {
            return new CRLFNormalOutputStream(new StopperStream(os));
        } else if (encoding.equalsIgnoreCase("base64")) {
            return new Base64EncodingOutputStream(os);
        } else if (encoding.equalsIgnoreCase("quoted-printable")) {
            // Quoted-printable output is wrapped at 128 bytes per line.
            return new QPEncoderStream(new StopperStream(os), 128);
        } else {
            throw new Error("unhandled Content-Transfer-Encoding " + encoding);
        }
    }

    protected abstract void purgeContent();

	/**
	 * The flag values are distinct bits, so they can be combined with |.
	 */
	public static final int CAN_INVALIDATE = 4;
	
	public static final int PUSH_WRITE = 8;
	
	public static final int REMOVE_XFER_ENCODING_ON_WRITE_DEPRECATED = 16;

	/**
	 * If {@link #getInputStream(int)} is called with flags including this, then the provided InputStream will not apply Content-Transfer-Encoding.
	 */
    public static final int RETAIN_XFER_ENCODING_ON_READ = 32;

    /**
     * If {@link #write(OutputStream, int)} is called with flags include this, Content-Transfer-Encoding will not be applied.
     */
    public static final int WRITE_NO_CTE = 64;

    /**
     * Dispose of any resources held by this body part. This method is called by the {@link Disposer} when it is
     * disposing of all thread local disposables.
     */
    public final void dispose() {
    	if (source!=null) {
    		// Failures while purging the source are ignored, so purgeContent still runs.
    		try {
				source.purge();
			} catch (Exception e) {
			}
    	}
    	purgeContent();
    }
}
