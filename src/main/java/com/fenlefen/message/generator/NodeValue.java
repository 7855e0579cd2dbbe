package com.fenlefen.message.generator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A value of a template node, put into the generated element.
 */
public interface NodeValue {
    void setValue(Node node, Document doc);
}
