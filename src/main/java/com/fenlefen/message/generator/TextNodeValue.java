package com.fenlefen.message.generator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A text value: appended to the element as a text node.
 */
public class TextNodeValue implements NodeValue {

    private final String value;

    public TextNodeValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(Node node, Document doc) {
        if (value != null)
            node.appendChild(doc.createTextNode(value));
    }
}
