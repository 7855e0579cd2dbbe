package com.fenlefen.mime;

import com.sun.mail.util.QPDecoderStream;
import com.sun.mail.util.QPEncoderStream;
import com.fenlefen.common.util.ByteCounterOutputStream;
import com.fenlefen.common.util.StringTree;
import com.fenlefen.dispose.Disposable;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.ContentBuffer;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.system.Base64DecodingInputStream;
import com.fenlefen.system.Base64EncodingOutputStream;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the base class for all MIME types. Body parts are
 * classified by their Media type. This appears in the Content type
 * header of the MIME body part.
 * <p>
 * MIME body parts are created by a registered factory based on
 * their media type. The simplest factory will use a raw bodypart.
 * Modules can register more specialized factories for specific
 * media types.
 */
public abstract class Body implements Disposable
{
    /**
     * holds bytes we read in for this body
     */
    private ContentSource source;

    /**
     * @return true if the content is available in decoded form
     */
    public abstract boolean contentAvailable();

    /**
     * make sure we have cached the input.
     */
    public void bufferInput() throws IOException
    {
        // Buffering only applies to undecoded bodies. Once content has been decoded, the source no
        // longer represents it.
        if (contentAvailable()) {
            throw new Error("attempt to buffer input for decoded body");
        }
        source.buffer();
    }

    /**
     * get the content source for this body
     */
    public ContentSource getSource() { return source; }

    /**
   * Get an inputstream containing the body content. If the content
   * has not been decoded, the stream is read from the source.
   */
    public InputStream getInputStream(int flags) throws IOException
    {
        // Decoded content is serialised again into a fresh ContentBuffer on every call. The old
        // source is purged and the new buffer replaces it, so later reads see the current decoded
        // state.
        if (contentAvailable()) {
            ContentBuffer content = new ContentBuffer();
            if (source != null) {
                source.purge();
            }
            writeContent(content, flags);
            content.close();
            source = content.asSource();
            return source.getInputStream();
        } else {
            // Without CAN_INVALIDATE the source is buffered first so it can be read again. With
            // it, reading may consume the only copy.
            if ((flags & CAN_INVALIDATE) == 0) {
                source.buffer();
            }
            // By default the incoming transfer encoding is stripped. RETAIN_XFER_ENCODING_ON_READ
            // returns the bytes exactly as held.
            return ((flags & RETAIN_XFER_ENCODING_ON_READ) != 0) ? source.getInputStream() : inputStreamForXferEncoding(source.getInputStream(),sourceEncoding);
        }
    }

    /**
     * The following ContentTypes are often considered 'default' for the getContentType()
     * 
     */
    public static final ContentType CT_DEFAULT = new ContentType(ContentType.Authority.MIME,"application/octet-stream");
    public static final ContentType CT_TEXT_PLAIN = new ContentType(ContentType.Authority.MIME,"text/plain");
    public static final ContentType CT_APP_OCTET_STREAM = new ContentType(ContentType.Authority.MIME,"application/octet-stream");
    public static final ContentType CT_MULTIPART_RELATED = new ContentType(ContentType.Authority.MIME,"multipart/related");
    public static final ContentType CT_MULTIPART_FORM_DATA = new ContentType(ContentType.Authority.MIME,"multipart/form-data");
    public static final ContentType CT_XOP_APPLICATION_XML = new ContentType(ContentType.Authority.MIME,"application/xop+xml");
    public static final ContentType CT_TEXT_XML_UTF8;
    public static final ContentType CT_TEXT_XML = new ContentType(ContentType.Authority.MIME,"text/xml");
    static {
    	// Built in a static block because the charset parameter must be added after construction.
    	CT_TEXT_XML_UTF8 = new ContentType(ContentType.Authority.MIME,"text/xml");
        CT_TEXT_XML_UTF8.put("charset", "utf-8");
    }
    
    protected final ContentType contentType;
    private final HeaderSet headers;
    private CompoundBody parent;
    private String sourceEncoding;


	public CompoundBody getParent()
    {
        return parent;
    }

	
	public HeaderSet getHeaders()
	{
		return headers;
	}

	
	public ContentType getContentType() {
		return contentType;
	}

	
	public String getContentId() {
		return getHeaders().getHeader("Content-Id");
	}



	/**
	 * get the amount of bytes belonging to content. 
	 * @param flags write flags used when the content has to be written out
	 * @return the amount of bytes belonging to this body.
	 */
	public long getContentLength(int flags) throws IOException
	{
		// Decoded content has no stored length, so it is measured by writing it out in full with
		// the same flags.
		if(contentAvailable()) {
            
			ByteCounterOutputStream counter = new ByteCounterOutputStream();
			//We really have to write the output here. Otherwise deep nested content
			//might add more data. (e.g. writing out an Element may use a larger area.)
			write(counter,flags);
			counter.close();
			return counter.getByteCount();
		} else {
			// An undecoded body reports the source length as held, still in the source transfer
			// encoding and regardless of flags.
			return getSource().getLength();
		}
	}
	
	protected void setParent(CompoundBody parent)
    {
        this.parent = parent;
    }


    /**
     * Registered body factories, keyed by content type pattern.
    */
    
    private static StringTree<BodyFactory> factories = new StringTree<BodyFactory>();

    static {
        // RawBody is registered under "*" at class load, before any module registers a more
        // specific pattern.
        registerFactory("*", new RawBody.Factory());
    }


    public static void registerFactory(String pattern, BodyFactory factory){
    	Trace.debug("register Mime Body factory of "
    			+"type \""+factory.getClass()+"\""
    			+" for bodyparts of type \""+pattern+"\"");
    	factories.add(pattern, factory);
    }

    public static void fini()    {
        // After fini, create and registerFactory fail with a NullPointerException.
        factories = null;
    }

    /**
     * Methods for doing factory dispatches. This logic was formerly in the Body constructor
     * but is now kept separate
     */
    public static Body create(HeaderSet headers, ContentType ct,ContentSource source)   {

        // A missing content type is treated as application/octet-stream, and a missing type string
        // as "".
        if (ct == null) {
            ct = CT_DEFAULT;
        }
        String type = ct.getType();
        if (type == null)
            type = "";

        BodyFactory factory = (BodyFactory) factories.find(type);

        if (Trace.isDebugEnabled()) {
          Trace.debug("handle type "+type+" with factory "+factory.getClass());
        }
        
        // The Content-Transfer-Encoding is captured at creation and stored with the source. Later
        // header changes affect output only, not how the source is decoded.
        String encoding = headers == null ? null : headers.getHeader("Content-Transfer-Encoding");
        // Enter and leave are paired in finally so trace indentation stays balanced even if the
        // factory throws.
        Trace.indentEnter();
        try {
			Body body = factory.createBodypart(headers,ct); 
		    if (source != null) {
		    	body.initSource(source,encoding);
		    }
		    return body;
        }
        finally {
        	Trace.indentLeave();
        }
    }
    
    protected Body(HeaderSet headers, ContentType contentType) {
        if (headers == null) {
            this.headers = new HeaderSet();
            // the content type must be legal here, but may be a declaration
            // of a subclass's expected type. We must therefore insert the
            // header directly rather than through the object method.
            this.headers.setHeader("Content-Type",contentType);
        } else {
            this.headers = headers;
        }
        this.contentType = contentType;
        // The body is registered with the current thread's disposer so its source and content can
        // be released.
        Disposer.addDisposableForThread(this);
    }

    protected abstract void parse(InputStream input) throws IOException;
    
    public final void parse() throws IOException
    {
        // Parsing is skipped once content has been decoded, so repeated calls do not read the
        // source again.
        if (contentAvailable()) return;
        String encoding = sourceEncoding; // just to be thread accurate
        InputStream is = null;
        Throwable e = null;
        try {
            is = inputStreamForXferEncoding(source.getInputStream(),encoding);
            parse(is);
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        }
        finally {
            if (is != null) {
                // If parsing failed, a failure while closing is attached as suppressed so the
                // original exception is the one thrown. On success, a close failure propagates.
                if (e != null) {
                    try {
                        is.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    is.close();
                }
            }
        }
    }

    public void initSource(ContentSource source,String encoding)
    {
        // Re-initialising with the same source must not purge it, because that would discard the
        // data being kept.
        if (this.source == source) {
            return;
        }
        if (this.source != null) {
            this.source.purge();
        }
        this.source = source;
        this.sourceEncoding = encoding;
    }

    /**
     * Get the Content-Transfer-Encoding header, whether defaulted or not.
     */
    public String getContentEncoding()
    {
        Object o = headers.get("Content-Transfer-Encoding");
        return o != null ? o.toString() : null;
    }

    private boolean is7bit(ContentType ct,String encoding)
    {
        // A missing encoding counts as not 7-bit, and so do 8bit and binary, so sevenbit() adds a
        // header for them.
        return (encoding != null && 
                ((encoding.equalsIgnoreCase("7bit")) ||
                        (encoding.equalsIgnoreCase("quoted-printable")) ||
                        (encoding.equalsIgnoreCase("base64")))
                );
    }

    /**
     * Get a 7Bit contentEncoding type from a ContentType.
     * The target here is output use when you have no options.
     * Email's don't allow other encodings so it makes sense
     * to use a 7Bit encoding.
     */
    private String get7BitEncodingForContentType(ContentType ct)
    {
        // For example, text/plain;charset=us-ascii gives 7bit, text/xml;charset=utf-8 gives
        // quoted-printable, and image/png gives base64.
        if (ct.getMainType().equals("text") || ct.getType().startsWith("application/xml")) {
            String charset = (String)ct.get("charset");
            if (charset != null && charset.toLowerCase().contains("ascii"))
                return "7bit";
            return "quoted-printable";
        }
        // default for non-text types is base64
        return "base64";
    }

    /**
     * Sets a 7bit content transfer encoding if needed.
     */
    public void sevenbit() throws IOException 
    {
        String ce = getContentEncoding();
        if (is7bit(contentType,ce)) {
          return;
        }
        String newEncoding = get7BitEncodingForContentType(contentType);
        headers.setHeader("Content-Transfer-Encoding",newEncoding);
        Trace.debug("added content transfer encoding "+newEncoding+" to "+this);
    }
    
    /**
     * These flags are distinct bits and are meant to be combined with '|'.
     */
    public static final int CAN_INVALIDATE = 4;
    public static final int PUSH_WRITE = 8; 
    public static final int REMOVE_XFER_ENCODING_ON_WRITE_DEPRECATED = 16;
    public static final int RETAIN_XFER_ENCODING_ON_READ = 32;
    public static final int WRITE_NO_CTE = 64;
    
    public final void willwrite(OutputStream os ,int flags) throws IOException
    {
        // Only an undecoded source is told about the coming write. Decoded content and a null
        // stream are ignored.
        if ((!contentAvailable()) && (source != null)) {
            if (os != null)
                source.willwrite(os);
            return;
        }
    }
    
    /**
     * Write the body content, applying the Content-Transfer-Encoding header
     * unless WRITE_NO_CTE is set.
     * @param os stream to write to
     * @param flags takes flags CAN_INVALIDATE PUSH_WRITE WRITE_NO_CTE
     * @throws IOException on write failure
     */
    public final void write(OutputStream os, int flags) throws IOException
    {
    	String outputEncoding;
    	// WRITE_NO_CTE writes with a null encoding, so content goes out with no transfer encoding
    	// applied.
    	if ( (flags & WRITE_NO_CTE) == 0 ) {
	        Object outputEncodingO = headers.get("Content-Transfer-Encoding");
	        outputEncoding = outputEncodingO == null ? null : outputEncodingO.toString();
    	}
    	else
    		outputEncoding = null;
        if (contentAvailable()) {
            OutputStream eos = outputStreamForXferEncoding(os,outputEncoding);
            writeContent(eos,flags); 
            // Encoding wrappers are closed so they emit any trailing output. The caller's own
            // stream is never closed here.
            if (eos != os) {
                eos.close(); // only close if it is not the caller's stream
            }
        } else if (source != null) {
            if ((flags & CAN_INVALIDATE) == 0) {
                source.buffer();
            }
            // The reference check covers both being null or the same instance. Otherwise a
            // case-sensitive mismatch transcodes, for example base64 source to quoted-printable
            // output.
            if ((outputEncoding != sourceEncoding) &&
                    ((sourceEncoding == null) ||
                       (outputEncoding == null) ||
                           !sourceEncoding.equals(outputEncoding)))
            {
                InputStream input = inputStreamForXferEncoding(source.getInputStream(),sourceEncoding);
                try {
                    OutputStream output = outputStreamForXferEncoding(os,outputEncoding);
                    try {
                        Util.relay(input,output);
                    } finally {
                        if (output != os) {
                            output.close();
                        }
                    }
                } finally {
                    input.close();
                }
            } else {
                // When source and output encodings match, the stored bytes are relayed unchanged
                // without decoding.
                source.relay(os, (flags & PUSH_WRITE) != 0);
            }
        }
    }
    
    public abstract void writeContent(OutputStream os,int flags) throws IOException;

    /**
     * Create an input stream from the current stream which
     * strips out the incoming transfer encoding.
     */
    private InputStream inputStreamForXferEncoding(InputStream is,String encoding)
    {
        // Unrecognised encodings on input pass through undecoded and are only traced. On output,
        // outputStreamForXferEncoding throws an Error for them.
        if (encoding == null) {
            return is;
        } else if (encoding.equalsIgnoreCase("7bit") || encoding.equalsIgnoreCase("8bit") || encoding.equalsIgnoreCase("binary")) {
            return is;
        } else if (encoding.equalsIgnoreCase("base64")) {
            return new Base64DecodingInputStream(is);
        } else if (encoding.equalsIgnoreCase("quoted-printable")) {
            return new QPDecoderStream(is);
        } else {
            if (Trace.isDebugEnabled())
                Trace.debug("Unrecognized Content-Transfer-Encoding "+encoding);
            return is;
        }
    }

    /**
     * Lets an encoder be closed or flushed to finish its output without closing or flushing the
     * caller's stream beneath it.
     */
    static class StopperStream extends FilterOutputStream {
        StopperStream(OutputStream is) { super(is); }
        /**
         *  close this stream.
         */
        public void close()
        {
            // do nothing but override any close inherited from above.
        }
        /**
         * flush output. Does nothing by default.
         * Use this to stop the flush propogating upwards
         */
        public void flush()
        {
            // don't propogate flushes by default
        }

    }

    static class StopperInputStream extends FilterInputStream {
        StopperInputStream(InputStream is) { super(is); }
        /**
         *  close this stream. Does nothing except stop the close
         *  propogating.
         */
        public void close()
        {
            // do nothing but override any close inherited from above.
        }
    }


    /**
     * Normalises line endings to CRLF. For example, "a\nb", "a\rb" and "a\r\nb" all become
     * "a\r\nb". A CR is held back until the next byte shows whether an LF follows.
     */
    static class CRLFNormalOutputStream extends FilterOutputStream {
        int last = -1;
        OutputStream down;
        CRLFNormalOutputStream(OutputStream down) {
            super(down);
            this.down = down;
        }
        private static byte[] CRLF = "\r\n".getBytes();
        public void write(int value) throws IOException
        {
            switch (value) {
            case 10: // '\n'
                down.write(CRLF);
                break;
            case 13: // '\r'
                if (last == 13) {
                    down.write(CRLF);
                }
                break;
            default:
                if (last == 13) {
                    down.write(CRLF);
                }
                if (value != -1) {
                    down.write(value);
                }
                break;
            }
            last = value;
        }

        public void write(byte[] values) throws IOException
        {
            write(values,0,values.length);
        }

        public void write(byte[] values,int offset,int length) throws IOException
        {
            for (int i=0;i<length;i++) {
                write(values[i+offset] & 0xff);
            }
        }

        public void close() throws IOException
        {
            if (last == 13) {
                down.write(CRLF);
            }
            last = -1;
            super.close();
        }
    }

    /**
     * Create an output stream from the current stream which
     * uses a particular transfer encoding.
     */
    @SuppressWarnings("deprecation")
	private OutputStream outputStreamForXferEncoding(OutputStream os,String encoding)
    {
        if (encoding == null || (encoding.equalsIgnoreCase("binary"))) {
            return os;
        } else if (encoding.equalsIgnoreCase("7bit") || encoding.equalsIgnoreCase("8bit")) {
            return new CRLFNormalOutputStream(new StopperStream(os));
        } else if (encoding.equalsIgnoreCase("base64")) {
            return new Base64EncodingOutputStream(os);
        } else if (encoding.equalsIgnoreCase("quoted-printable")) {
            return new QPEncoderStream(new StopperStream(os), 128);
        } else {
           throw new Error("unhandled Content-Transfer-Encoding "+encoding);
        }
    }

    protected abstract void purgeContent();

    /**
     * free resources associated with this object.
     */
    public final void dispose()
    {
        // Purge failures are ignored so that purgeContent still runs.
        if (source != null) {
            try {
                source.purge();
            } catch (Exception e) {
                // failures while purging the source are ignored
            }
        }
        purgeContent();
    }
}
