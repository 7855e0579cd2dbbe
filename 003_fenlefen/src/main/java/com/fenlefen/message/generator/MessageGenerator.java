/*
 * Builds XML message content from a template document that is parsed once in the constructor. A
 * caller picks a messageTemplate by its ID, and each of its top-level "node" elements is turned
 * into a new element under a caller-supplied parent in the output document. Each node is handled
 * recursively: an optional include condition can drop the node together with its subtree. A
 * ValueGenerator then supplies the node's value, its namespace, its namespace declarations and its
 * attributes. The filter, entity and message are handed on to the conditions, the value generator
 * and the calculators it creates.
 */
package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.xml.XmlParserCache;
import com.fenlefen.es.Entity;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MessageGenerator {

	/**
	 * Value types named by a value element's "type" attribute; the names must match the attribute
	 * text exactly for valueOf to resolve them.
	 */
	enum MessageNodeType {text, node};
	private Filter filter;
	private Entity entity;
	private Document messageTemplateDoc;
	
	public MessageGenerator(InputStream is, Filter filter, Entity entity)  throws  IOException, SAXException{	
	
		this.filter = filter;
		this.entity = entity;
		
		// The template is parsed once here, and every later call reads the same document.
		messageTemplateDoc = XmlParserCache.getDocument(is, false);	
	}
	
	
	public void generateMessageFromTemplate(String messageTemplateId, Document generatedDoc, Element appendToEle, Message m) {
			
		// find the template message element
		Element messageTemplateEle = null;
		// getElementsByTagName searches the whole template document, and the loop keeps the first
		// element whose ID matches. Duplicate IDs after that one are never used.
		NodeList templateNodes = messageTemplateDoc.getElementsByTagName("messageTemplate");
		for (int i = 0; i < templateNodes.getLength(); i++) {
			
			Element ele = (Element)templateNodes.item(i);
			String id = ele.getAttribute("ID");
			if(id.equals(messageTemplateId)){
				messageTemplateEle = (Element)templateNodes.item(i);
				break;
			}			
		}		
		
		// if we didnt find the message element, bail out
		if(messageTemplateEle == null){
			Trace.error("Fail to find message template with ID:" + messageTemplateId + ". Message not generated.");
			return;
		}	
		
		NodeList nodes = messageTemplateEle.getChildNodes();
		// Only direct "node" children start a tree here; deeper ones are reached through the
		// recursion in addNode.
		for (int i = 0; i < nodes.getLength(); i++) {

			Node node = nodes.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("node")){

				Element nodeEle = (Element)node;
				addNode(generatedDoc, appendToEle, nodeEle, m);
			}			
		}		

	}
	/**
	 * Appends one template node and then its child nodes. The order is fixed: the include check
	 * comes first, then the value is computed, then the element is created with its namespace,
	 * declarations and attributes. The element is appended before its children are built, and the
	 * children are added beneath it.
	 */
	private void addNode(Document generatedDoc, Element appendToEle, Element nodeEle, Message m) {
		
		// This counts descendant "node" elements at any depth, not only direct children, and is
		// used below for the empty-node test.
		NodeList childNodeElements = nodeEle.getElementsByTagName("node");
		
		String nodeName = nodeEle.getAttribute("name");
		
		String includeConditionClazz = nodeEle.getAttribute("includeCondition");
		if(includeConditionClazz != null && ! includeConditionClazz.equals("")){
			
			// The attribute holds a fully qualified class name, loaded and instantiated through
			// its no-argument constructor. Any failure drops the node and its subtree.
			try {
			     // Instantiate a custom IncludeCondition
				 IncludeCondition includeCondition =  (IncludeCondition)Class.forName(includeConditionClazz).newInstance();
				 includeCondition.setFilter(this.filter);
				 includeCondition.setMessage(m);

		         // Set the include condition parameters
		         String includeConditionParams = nodeEle.getAttribute("includeConditionParams");
		         if(includeConditionParams != null && ! includeConditionParams.equals("")){
		        	 includeCondition.setParams(includeConditionParams);
		         }		         
		         
		         if(! includeCondition.include()){
		        	// if exclude, then just bail out from appending this node and all children of this node 
		        	 return;
		         }
			}catch(Exception e){
				Trace.error(e);
				return;
			}
		}
		
		// A fresh generator is made for each node, so its value, namespace and attributes are all
		// resolved against the same message.
		ValueGenerator valueGenerator = new ValueGenerator(this.entity, m, this.filter, generatedDoc);
		//get node value
		NodeValue value = valueGenerator.getTemplateValue(nodeEle);
		// A node is kept even without a value if it has any descendant "node" element, so it can
		// act as a container.
		if(value == null && childNodeElements.getLength() == 0){
			// if there is no elements underneath, and no value specified, then bail out
			return;			
		}
		
		// add the namespace
		TemplateNodeNamespace namespace = getNamespace(nodeEle, valueGenerator);
		// The qualified name is always prefix:name. For example, prefix "s" and name "Body" give
		// "s:Body" in the namespace's URI.
		Element newNode = generatedDoc.createElementNS(namespace.uri, namespace.prefix + ":" + nodeName);

		// add the namespace attributes
		List<TemplateNodeNamespace> namespaceAttributes= getNamespaceAttributes(nodeEle, valueGenerator);
		for(TemplateNodeNamespace nsAttr : namespaceAttributes){
			// Each extra namespace becomes an xmlns:prefix declaration in the reserved xmlns
			// namespace, so prefixes can be declared for use further down.
			newNode.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + nsAttr.prefix, nsAttr.uri);
		}
		
		// add attributes
		List<TemplateAttribute> attributes= getAttributes(nodeEle, valueGenerator);
		for(TemplateAttribute attr : attributes){
			// Template attributes are set without a namespace.
			newNode.setAttributeNS(null, attr.name, attr.value);
		}	
		
		// set node  value
		if(value != null){
			value.setValue(newNode, generatedDoc);
		}
		appendToEle.appendChild(newNode);	
	
		//recurs add children node
		NodeList childNodes = nodeEle.getChildNodes();
		// Only direct "node" children recurse here. Deeper ones are handled by their own parent's
		// call.
		for (int i = 0; i < childNodes.getLength(); i++) {

			if(childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("node")){
				Element childNode = (Element)childNodes.item(i);
				addNode(generatedDoc, newNode, childNode, m);
			}
		}
	}


	/**
	 * A node without its own namespace element inherits the one from its nearest template
	 * ancestor.
	 */
	private TemplateNodeNamespace getNamespace(Element node, ValueGenerator valueGenerator) {

		// find the namespace on the node or its nearest ancestor
		Element namespaceEle = getNamespaceNode(node);
		return createNamespace(namespaceEle, valueGenerator);
	}

	/**
	 * Looks only at direct children for a "namespace" element and returns the first one. Otherwise
	 * it climbs to the parent and repeats.
	 */
	private Element getNamespaceNode(Element node) {
		
		Element namespaceEle = null;
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);			
			
			if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("namespace")){
				namespaceEle = (Element)child;
				break;
			}			
		}
	
		if(namespaceEle == null){
			return getNamespaceNode((Element)node.getParentNode());
		}
		
		return namespaceEle;
	}

	/**
	 * The URI comes from the namespace element's own value, and the prefix from the value of its
	 * first descendant "prefix" element. Both values must be TextNodeValue, otherwise the cast
	 * fails.
	 */
	private TemplateNodeNamespace createNamespace(Element namespaceEle, ValueGenerator valueGenerator) {
		
		TemplateNodeNamespace ns = new TemplateNodeNamespace();
		
		//get the uri value
		TextNodeValue nsValue = (TextNodeValue)valueGenerator.getTemplateValue(namespaceEle);
		ns.uri = nsValue.getValue();
		
		// get the prefix value
		Element prefixEle = (Element)namespaceEle.getElementsByTagName("prefix").item(0);
		TextNodeValue prefixValue = (TextNodeValue)valueGenerator.getTemplateValue(prefixEle);
		ns.prefix = prefixValue.getValue();
		
		return ns;
	}


	/**
	 * Uses only the first direct "namespaceAttributes" child, but collects every "namespace"
	 * element nested anywhere inside it. Without such a child the list is empty.
	 */
	private List<TemplateNodeNamespace> getNamespaceAttributes(Element node, ValueGenerator valueGenerator) {

		List <TemplateNodeNamespace> nsAttrs = new  ArrayList <TemplateNodeNamespace>();
		NodeList childNodes = node.getChildNodes();
		Element namespaceAttrEle = null;
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			
			if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("namespaceAttributes")){
				namespaceAttrEle = (Element)child;
				break;
			}			
		}
		
		if(namespaceAttrEle != null){
			
			NodeList namespaceNodes = namespaceAttrEle.getElementsByTagName("namespace");
			for (int i = 0; i < namespaceNodes.getLength(); i++) {
				nsAttrs.add(createNamespace ((Element)namespaceNodes.item(i), valueGenerator));
			}
		}
		 return nsAttrs;
	}
	
	/**
	 * Collects every direct "attribute" child, in document order.
	 */
	private List<TemplateAttribute> getAttributes(Element node, ValueGenerator valueGenerator) {
		
		List <TemplateAttribute> attrs = new  ArrayList <TemplateAttribute>();
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			
			if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("attribute")){
				
				attrs.add(createAttribute((Element)child, valueGenerator));
			}			
		}		
	
		 return attrs;	
	}


	private TemplateAttribute createAttribute(Element attributeEle, ValueGenerator valueGenerator) {
		
		TemplateAttribute attr = new TemplateAttribute();
		
		//get name
		attr.name = attributeEle.getAttribute("name");
		
		// The attribute's value must come out as a TextNodeValue.
		TextNodeValue value = (TextNodeValue)valueGenerator.getTemplateValue(attributeEle);
		attr.value = value.getValue();
		
		return attr;
	}
}
