/*
 * Parses XML into DOM documents, reusing two DocumentBuilders per thread, one validating and one
 * not. getDocument picks the slot and creates its builder lazily with external entities and
 * external DTD loading off. It then parses and resets the builder afterwards.
 */
package com.fenlefen.common.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Namespace-aware DOM parsing with one parser per thread and kind. External entities are not
 * read.
 */
public class XmlParserCache
{
    /**
     * Slot 0 holds the non-validating builder and slot 1 the validating one, kept per thread
     * because a DocumentBuilder must not be shared between threads.
     */
    private static final ThreadLocal<DocumentBuilder[]> builders = ThreadLocal.withInitial(() -> new DocumentBuilder[2]);

    private static final ErrorHandler STRICT = new ErrorHandler()
    {
        public void warning(SAXParseException e)
        {
        }

        public void error(SAXParseException e) throws SAXException
        {
            throw e;
        }

        public void fatalError(SAXParseException e) throws SAXException
        {
            throw e;
        }
    };

    private XmlParserCache()
    {
    }

    /**
     * @param validating whether the document is validated against its DTD
     */
    public static Document getDocument(InputStream in, boolean validating) throws IOException, SAXException
    {
        DocumentBuilder[] b = builders.get();
        int i = validating ? 1 : 0;
        if (b[i] == null)
            b[i] = create(validating);
        // Set before each validating parse because reset() returns the builder to its initial
        // state. Validity errors then fail the parse, while warnings are ignored.
        if (validating)
            b[i].setErrorHandler(STRICT);
        try
        {
            return b[i].parse(in);
        }
        finally
        {
            // Runs even when parsing fails, so the thread's next call gets a builder in its
            // initial state.
            b[i].reset();
        }
    }

    private static DocumentBuilder create(boolean validating) throws SAXException
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setValidating(validating);
        f.setExpandEntityReferences(false);
        try
        {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return f.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            throw new SAXException("cannot create an XML parser", e);
        }
    }
}
