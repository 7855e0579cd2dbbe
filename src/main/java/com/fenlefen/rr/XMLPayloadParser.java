package com.fenlefen.rr;

import com.fenlefen.rr.util.RRUtils;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses WSDL and schema payloads and lists the other resources they refer to.
 */
public class XMLPayloadParser {
	static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
	static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

	/**
	 * Parses the bytes, in the given encoding or, when null, the one the XML declares. A payload
	 * that is not well-formed XML throws IllegalArgumentException.
	 */
	public static Document toDocument(byte[] data, String encoding) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			InputSource is = new InputSource(new ByteArrayInputStream(data));
			if (encoding != null)
				is.setEncoding(encoding);
			return dbf.newDocumentBuilder().parse(is);
		} catch (Exception e) {
			throw new IllegalArgumentException("Not an XML document: " + e.getMessage(), e);
		}
	}

	/**
	 * Gets the locations of the schemas (import, include, redefine) and WSDLs (import) that the
	 * document refers to, as written; imports without a location are left out.
	 */
	public static Collection<URI> getSchemaRefs(Document doc) {
		Collection<URI> refs = new ArrayList<URI>();
		for (String name : new String[] {"import", "include", "redefine"})
			addRefs(doc.getElementsByTagNameNS(XSD_NS, name), "schemaLocation", refs);
		addRefs(doc.getElementsByTagNameNS(WSDL_NS, "import"), "location", refs);
		return refs;
	}

	private static void addRefs(NodeList elements, String attribute, Collection<URI> refs) {
		for (int i = 0; i < elements.getLength(); i++) {
			String loc = ((Element) elements.item(i)).getAttribute(attribute);
			if (loc.length() > 0)
				refs.add(RRUtils.toURI(loc));
		}
	}
}
