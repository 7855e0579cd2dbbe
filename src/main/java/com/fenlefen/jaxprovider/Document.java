package com.fenlefen.jaxprovider;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A DOM document held by the native XML provider of the host. The host hands such documents in;
 * bodies write them directly and release their storage through purge.
 */
public abstract class Document implements org.w3c.dom.Document {

    /**
     * Releases the document's storage.
     */
    public abstract void purge();

    /**
     * Writes the document as XML in the encoding (null for UTF-8).
     */
    public abstract void write(OutputStream os, String encoding) throws IOException;
}
