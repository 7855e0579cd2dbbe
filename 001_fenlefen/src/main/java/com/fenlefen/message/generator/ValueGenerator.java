/*
 * Turns a template element into a NodeValue by scanning its "value" child elements in order.
 * Within each one, the attributes text, entityField, entityFieldMsgAttr and class are tried in
 * that order, and the first that applies decides the result, which may be null. A value element
 * that matches none of them lets the scan go on to the next one. Results come from a literal, an
 * entity field evaluated against the message, a message attribute named by an entity field, or a
 * ValueCalculator loaded by class name.
 */
package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.trace.Trace;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValueGenerator {
	
	private Entity entity;
	private Message m;
	private Filter filter;
	private Document generatedDoc;
	
	public ValueGenerator(final Entity entity, final Message m, Filter filter, final Document generatedDoc) {
		this.entity = entity;
		this.m = m;
		this.filter = filter;
		this.generatedDoc = generatedDoc;
	}
	
	public NodeValue getTemplateValue(Element node) {
		NodeList valueNodes = node.getChildNodes();
		if (valueNodes.getLength() == 0) {
			return null;
		}
		
		for (int i = 0; i < valueNodes.getLength(); i++) {
			Node valueNode = valueNodes.item(i);
			if(valueNode.getNodeType() == Node.ELEMENT_NODE){  
				if(valueNode.getNodeName().equals("value")){
					Element valueEle = (Element)valueNode;
					MessageGenerator.MessageNodeType type = MessageGenerator.MessageNodeType.text;
						
					String typeStr = valueEle.getAttribute("type");
					if (typeStr != null && !typeStr.equals("")) {
						// Enum.valueOf throws IllegalArgumentException for a name that is not a
						// MessageNodeType constant.
						type = MessageGenerator.MessageNodeType.valueOf(typeStr);
					}
					
					String text = valueEle.getAttribute("text");
					if (text != null && !text.equals("")) {
						return new TextNodeValue(text);
					}
						
					String entityField = valueEle.getAttribute("entityField");
					if (entityField != null && !entityField.equals("")) {
						String value = entity.getStringValue(entityField);
						if (value == null || value.equals("")) {
							return null;
						}
						// The entity field's string is used as a selector expression and evaluated
						// against the message.
						value = new Selector<String>(value, String.class).substitute(m);
						return new TextNodeValue(value);
					} 
						
					String entityFieldMsgAttr = valueEle.getAttribute("entityFieldMsgAttr");
					if (entityFieldMsgAttr != null && !entityFieldMsgAttr.equals("")) {
						// The entity field holds the name of a message attribute, and that
						// attribute supplies the value.
						String messageAttrName = entity.getStringValue(entityFieldMsgAttr);
						Object value = m.get(messageAttrName);
						if (value == null) {
							return null;
						}
						
						if (type == MessageGenerator.MessageNodeType.text) {
							// The text type takes a String attribute value; any other value gives no value.
							if (!(value instanceof String) || ((String)value).equals("")) {
								return null;
							}
							return new TextNodeValue((String)value);
						} else if (type == MessageGenerator.MessageNodeType.node) {
							if (value instanceof String) {
								return new XmlStringNodeValue((String)value);
							} else if (value instanceof Node) {
								return new XmlNodeValue((Node)value);
							} else if (value instanceof List) {
								List l = (List)value;
								if (l.size() > 0 && l.get(0) instanceof Node) {
									return new XmlNodeValue((Node)l.get(0));
								}
							}
							return null;
						}
					}
					
					// Also reached when entityFieldMsgAttr is set with a type other than text or
					// node.
					String clazz = valueEle.getAttribute("class");
					if (clazz != null && !clazz.equals("")) {
						try {
							// The class must be a ValueCalculator with a no-argument constructor;
							// any failure while creating it or computing its value is logged and
							// gives null.
							ValueCalculator valueCalculator = (ValueCalculator)Class.forName(clazz).newInstance();
							valueCalculator.setFilter(filter);
							valueCalculator.setMessage(m);
							valueCalculator.setDocument(generatedDoc);
							String params = valueEle.getAttribute("generateValueParams");
							if (params != null && !params.equals("")) {
								valueCalculator.setParams(params);
							}
							return valueCalculator.getValue();
						} catch (Exception e) {
							Trace.error(e);
							return null;
						}
					}
				}
			}
		}
		return null;
	}
}
