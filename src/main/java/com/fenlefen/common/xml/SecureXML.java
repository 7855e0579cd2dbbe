/*
 * Builds namespace-aware DOM parser factories that neither expand entity references nor process
 * XInclude. If these settings cannot be applied, no factory is returned.
 */
package com.fenlefen.common.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * XML parsers that do not read external entities or DTDs.
 */
public class SecureXML
{
    private SecureXML()
    {
    }

    /** A namespace-aware factory with DOCTYPE declarations refused. */
    public static DocumentBuilderFactory createDocumentBuilderFactory()
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setExpandEntityReferences(false);
        dbf.setXIncludeAware(false);
        try
        {
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Refusing any DOCTYPE makes parsing fail on documents that have one, which rules out
            // DTDs and the entities they declare.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException("XML parser cannot be made secure", e);
        }
        return dbf;
    }
}
