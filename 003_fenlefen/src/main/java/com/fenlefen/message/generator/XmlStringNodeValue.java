/*
 * Node value holding raw XML text. The text is parsed into its own document only when setValue
 * runs, then imported deeply into the target document and appended under the given node.
 */
package com.fenlefen.message.generator;

import com.fenlefen.common.xml.XmlParserCache;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlStringNodeValue implements NodeValue {
	
	private String xmlStr;
	
	public XmlStringNodeValue(String  xmlStr){
		this.xmlStr = xmlStr;
	}
	
	private Node createXmlFromString(Document doc) {
		Document newDoc = null; 
		try {
	    	 // String.getBytes uses the platform default charset, and the parser decodes the text
	    	 // from those bytes.
	    	 newDoc = XmlParserCache.getDocument(new ByteArrayInputStream(this.xmlStr.getBytes()), false);
		}catch(Exception e){
			Trace.error(e);
			Trace.error("Failed to parse [" + this.xmlStr +  "] as valid XML");
			return null;
		}
    	// Importing is needed because a node from another document cannot be appended directly.
    	// The deep flag copies the whole subtree.
    	return doc.importNode(newDoc.getDocumentElement(), true);
		
	}

	@Override
	public void setValue(Node node, Document doc) {
		// A null string or a parse failure leaves the node unchanged.
		if(this.xmlStr != null){
			Node value = createXmlFromString(doc);
			if(value != null){
				node.appendChild(value);
			}
		}		
	}
}
