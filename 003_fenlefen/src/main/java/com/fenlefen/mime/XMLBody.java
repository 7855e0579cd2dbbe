/*
 * Holds a message body as a DOM Document. parse builds it from the input through XmlParserCache.
 * writeContent serialises it with the charset from the body's Content-Type, either through the
 * Document's own writer or through a JAXP Transformer, which applies a stylesheet if one was set
 * beforehand. The static locate and getDocument find the body in a Message under "content.body",
 * taking the start part of a compound body. purgeContent drops the tree, purging it first when it
 * is the package's own Document type.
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

public class XMLBody extends Body {
	private Document doc;

	private Templates styleSheet;

	@Override
	public Object clone() {
		// Cloning always fails with an Error rather than copying the DOM tree.
		throw new Error("cannot clone XML bodies");
	}

	@Override
	public boolean contentAvailable() {
		return doc != null;
	}

	public static final class Factory implements BodyFactory {
		@Override
		public Body createBodypart(HeaderSet headers, ContentType ct) {
			return new XMLBody(headers, ct, null);
		}
	}

	public void setStylesheet(Templates stylesheet) {
		this.styleSheet = stylesheet;
	}

	public XMLBody(HeaderSet headers, ContentType contentType, Document doc) {
		super(headers, contentType);
		this.doc = doc;
	}

	@Override
	public void purgeContent() {
		// Only the package's own Document type has purge; any other tree is just dropped after a
		// debug trace, and doc ends up null either way.
		if (doc instanceof com.fenlefen.jaxprovider.Document) {
			((com.fenlefen.jaxprovider.Document) doc).purge();
			doc = null;
		} else if (doc != null) {
			Trace.debug("doc " + doc + " not purged: type is "
					+ doc.getClass().getName());
		}
		doc = null;
	}

	public static Document getDocument(Message m) throws IOException {
		XMLBody body = XMLBody.locate(m);
		return body.getDocument();
	}

	// get the message content, or the start part of a compound body, as an XMLBody
	public static XMLBody locate(Message m) throws IOException {
		// A body of another type, at the root or as the start part, becomes an IOException whose
		// cause is the ClassCastException.
		Body root = (Body) m.get("content.body");

		if (root == null) {
			throw new IOException("no HTTP content in message");
		}
		try {
			XMLBody soap;

			if (root instanceof CompoundBody) {

				CompoundBody compound = (CompoundBody) root;

				// The start part must be the SOAP envelope
				soap = (XMLBody) compound.getStartPart();

			} else {
				soap = (XMLBody) root;
			}

			return soap;
		} catch (ClassCastException cce) {

			IOException ioe = new IOException("No XML body");
			ioe.initCause(cce);
			throw ioe;
		}

	}

	@Override
	public void parse(InputStream input) throws IOException {
		// Any parser failure is rethrown as an IOException that carries the original message and
		// cause.
		try {
			doc = XmlParserCache.getDocument(input, false);
		} catch (Exception e) {
			IOException ioe = new IOException("XML parse failed: "
					+ e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	public Document getDocument() throws IOException {
		parse();
		return doc;
	}

	public void setDocument(Document doc) {
		this.doc = doc;
	}

	@Override
	public void writeContent(OutputStream os, int flags) throws IOException {
		HeaderSet hdrs = getHeaders();
		ContentType ct = null;

		// With no headers, no Content-Type or no charset parameter, encoding stays null and no
		// charset is passed on.
		if (getHeaders() != null) {
			ct = (ContentType) hdrs.getParsed(ContentType.parser);
		}
		String encoding = null;
		if (ct != null) {
			encoding = ct.get("charset");
		}

		// The direct write is used only without a stylesheet, since neither direct path takes one;
		// a TransactionOutputStream receives the document object rather than serialised bytes.
		if ((styleSheet == null)
				&& (doc instanceof com.fenlefen.jaxprovider.Document)) {
			com.fenlefen.jaxprovider.Document fenlefenDoc = (com.fenlefen.jaxprovider.Document) doc;
			Trace.debug("optimise write for fenlefenDoc " + fenlefenDoc);
			if (os instanceof TransactionOutputStream) {

				Trace.debug("\t... to fenlefen output stream");
				TransactionOutputStream vos = (TransactionOutputStream) os;
				vos.write(fenlefenDoc, encoding);

			} else {

				Trace.debug("\t... to non-fenlefen output stream");
				fenlefenDoc.write(os, encoding);

			}

		} else {

			XmlTransformerCache.CachedTransformer cache = null;

			try {

				Transformer transformer;

				// A stylesheet gets a fresh transformer each time; otherwise one is borrowed from
				// XmlTransformerCache and has to be given back.
				if (styleSheet != null) {
					transformer = styleSheet.newTransformer();
				} else {
					cache = XmlTransformerCache.get();
					transformer = cache.transformer;
				}

				if (encoding != null)
					transformer.setOutputProperty(OutputKeys.ENCODING, encoding);

				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.transform(new DOMSource(doc), new StreamResult(os));

			} catch (Exception xformE) {
				IOException ioE = new IOException("XML serialisation exception");
				ioE.initCause(xformE);
				throw ioE;
			} finally {
				// Only a borrowed transformer is released, even when transform throws; one made
				// from the stylesheet is simply left.
				if (cache != null)
					XmlTransformerCache.release(cache);
			}

		}
	}

}
