package com.fenlefen.message.generator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An XML value: a copy of the node, with its content, is appended to the element.
 */
public class XmlNodeValue implements NodeValue {

    private final Node value;

    public XmlNodeValue(Node value) {
        this.value = value;
    }

    public void setValue(Node node, Document doc) {
        node.appendChild(doc.importNode(value, true));
    }
}
