/*
 * Holds an XML body as a DOM Document that is supplied to the constructor, set with setDocument,
 * or built by parse from the input using a charset from the content type. locate finds the body in
 * a message, either directly or as the start part of a compound body. writeContent serialises the
 * tree directly when it is a com.fenlefen.jaxprovider.Document and no stylesheet is set. Otherwise
 * it serialises through a JAXP Transformer.
 */
package com.fenlefen.mime;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.xml.XmlParserCache;
import com.fenlefen.common.xml.XmlTransformerCache;
import com.fenlefen.dwe.TransactionOutputStream;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A MIME part whose content is an XML Document representing the body content.
 */
public class XMLBody extends Body {
    /**
     * Stays null until the document is supplied or parsed. contentAvailable reports on this field.
     */
    private Document doc;

    /**
     * When set, writeContent always builds a Transformer from these templates, even for
     * jaxprovider documents.
     */
    private Templates styleSheet;
    
    @Override
    public Object clone() {
        throw new Error("cannot clone XML bodies");
    }

    @Override
    public boolean contentAvailable() {
        return this.doc != null;
    }

    public static final class Factory implements BodyFactory {
        public Body createBodypart(HeaderSet headersSource,
        ContentType contentType) {
            // The factory passes a null document, so content only appears after parse or
            // setDocument.
            return new XMLBody(headersSource, contentType, null);
        }
    }

    public void setStylesheet(Templates stylesheet) {
        this.styleSheet = stylesheet;
    }

    public XMLBody(HeaderSet headersSource, ContentType contentType, Document doc) {
        super(headersSource, contentType); // contentType can be null
        this.doc = doc;
    }

    @Override
    public void purgeContent() {
        // Only jaxprovider documents are purged explicitly. Other document types are just logged,
        // and the field is cleared in every case.
        if (doc instanceof com.fenlefen.jaxprovider.Document) {
            ((com.fenlefen.jaxprovider.Document)doc).purge();
            doc = null;
        } else if (doc != null) {
            Trace.debug("doc " + doc + " not purged: type is " + doc.getClass().getName());
        }
        doc = null;
    }
    
    public static Document getDocument(Message m) throws IOException {
        XMLBody xmlBody = locate(m);
        // The instance getDocument parses on demand, so this returns the tree of the located body.
        return xmlBody.getDocument();
    }
    
    /**
     * Navigate a message hierarchy to locate a XMLBody instance
     * @param m the input message, cannot be null
     * @return a valid XMLBody instance
     * 
     * @throws IOException there was no XML body associated with the supplied message
     */
    public static XMLBody locate(Message m) throws IOException {
        Body clientBody = (Body)m.get("content.body");
        if (clientBody == null)
            throw new IOException("no HTTP content in message");
        
        try {
            XMLBody soap;
            
            // For a compound body only the start part is considered. Other parts are never
            // searched for XML.
            if (clientBody instanceof CompoundBody) {
                CompoundBody mbody = (CompoundBody)clientBody;
                soap = (XMLBody)mbody.getStartPart();
            } else {
                soap = (XMLBody)clientBody;
            }

            return soap;
        } catch (ClassCastException cce) {
            // A body of the wrong type surfaces as an IOException, with the ClassCastException
            // kept as its cause.
            IOException ioe = new IOException("No XML body");
            ioe.initCause(cce);
            throw ioe;
        }
    }

    @Override
    public void parse(InputStream input) throws IOException {
        try {
            InputSource is = new InputSource(new StopperInputStream(input)); // do not close the input stream

            String charset;
            if (contentType != null) {
                charset = (String)contentType.get("charset");
                if (charset == null) {
                    Trace.debug("no charset parameter in content-type header");
                    charset = contentType.getMainType().equals("text")?"utf-8":null;
                }
            } else {
                Trace.debug("no content-type!");
                charset = null;
            }
            Trace.debug("input charset for XML document is " + charset);
            
            is.setEncoding(charset);

            this.doc = XmlParserCache.getDocument(is);
        } catch (Exception e) {
            // Any parser failure is rethrown as an IOException whose message includes the original
            // one.
            IOException ioe = new IOException("XML parse failed: " + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    public Document getDocument() throws IOException {
        parse();
        return this.doc;
    }
    
    public void setDocument(Document doc) {
        this.doc = doc;
    }

    @Override
    public void writeContent(OutputStream output, int options) throws IOException {
        // The output charset is read from the Content-Type header in the current headers, not from
        // the contentType field. It is null when there is no header or no charset parameter.
        HeaderSet hdrs = getHeaders();
        ContentType ct = null;
        if (hdrs != null) ct = (ContentType)hdrs.getParsed(ContentType.parser);
        String encoding = ct == null ? null : (String)ct.get("charset");

        Transformer transformer;
        if (this.styleSheet == null && doc instanceof com.fenlefen.jaxprovider.Document) {
            // optimal case where the document stored as a com.fenlefen.jaxprovider.Document,
            // so write it directly.
            com.fenlefen.jaxprovider.Document fenlefenDoc = (com.fenlefen.jaxprovider.Document)doc;
            Trace.debug("optimise write for fenlefenDoc " + fenlefenDoc);
            // if the output stream supports direct writing of the XML-tree, use it
            if (output instanceof TransactionOutputStream) {
                Trace.debug("\t... to fenlefen output stream");
                TransactionOutputStream vos = (TransactionOutputStream)output;
                vos.write(fenlefenDoc, encoding);
            } else {
                Trace.debug("\t... to non-fenlefen output stream");
                fenlefenDoc.write(output, encoding);
            }
        } else {
            XmlTransformerCache.CachedTransformer cache = null;
            try {
                if (this.styleSheet != null) {
                    // A stylesheet yields a new Transformer on each write. Otherwise a cached
                    // transformer is borrowed, and only that one is handed back in the finally
                    // block.
                    transformer = this.styleSheet.newTransformer();
                } else {
                    cache = XmlTransformerCache.get();
                    transformer = cache.transformer;
                }
                // The encoding property is set only when a charset is known. The output method is
                // always xml.
                if (encoding != null)
                    transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");

                transformer.transform(new DOMSource(doc), new StreamResult(output));
            } catch (Exception xformE) {
                // Transform failures are rethrown as an IOException, with the original exception
                // kept as its cause.
                IOException ioE = new IOException("XML serialisation exception");
                ioE.initCause(xformE);
                throw ioE;
            } finally {
                if (cache != null) {
                    XmlTransformerCache.release(cache);
                }
            }
        }
    }
}
