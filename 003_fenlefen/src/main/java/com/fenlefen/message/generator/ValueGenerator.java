/*
 * Resolves the value of one template element from its "value" child, using the entity, the
 * message, the filter and the output document under construction. The sources are checked in a
 * fixed order: literal text, an entity field, a message attribute named by an entity field, then a
 * ValueCalculator created by class name. The first source that is present decides the result.
 */
package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.el.SelectorString;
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
	private Document generatedDoc; // the document holding the generated message under construction.
	
	public ValueGenerator (Entity entity, Message m, Filter filter, Document generatedDoc) {

		this.entity = entity;		
		this.m = m;
		this.filter = filter;
		this.generatedDoc = generatedDoc;
	}
	
	/**
	 * Returns null when there is no "value" child or when the chosen source yields nothing. A
	 * "value" element with none of the four attributes is skipped, and the next "value" child is
	 * tried.
	 */
	public NodeValue getTemplateValue(Element node) {

		 NodeList valueNodes = node.getChildNodes();
		 
		 // check if there is a value element
		 if(valueNodes.getLength() == 0){
		    return null;	 
		 }
		 
		 // grab the "value" element
		 for (int i = 0; i < valueNodes.getLength(); i++) {
            Node valueNode = valueNodes.item(i);
            if(valueNode.getNodeType() == Node.ELEMENT_NODE && valueNode.getNodeName().equals("value")){
            	Element valueEle = (Element)valueNode;
            					
		         MessageGenerator.MessageNodeType type = MessageGenerator.MessageNodeType.text;
		         String typeStr = valueEle.getAttribute("type");
		        if(typeStr != null && ! typeStr.equals("")){
		        	  // An unrecognised type string makes valueOf throw IllegalArgumentException,
		        	  // which is not caught here.
		        	  type = MessageGenerator.MessageNodeType.valueOf(typeStr);    
		         }
		         
		         // if the value is to be from the text of the node, then used it.
		         String text = valueEle.getAttribute("text");
		         if(text != null && ! text.equals("")){
		        	 return new TextNodeValue(text);
		         }
		         
		         String entityField = valueEle.getAttribute("entityField");
		         if(entityField != null && ! entityField.equals("")){
		        	// The entity field's text is treated as a selector expression and substituted
		        	// against the message. An empty result from the entity gives null, and no
		        	// later source is tried.
		        	String value = entity.getStringValue(entityField);
			         if(value != null && ! value.equals("")){
			        	 value = new SelectorString <String> (value, String.class).substitute(m);
			        	 return new TextNodeValue(value);
			         }   
			         return null;
		         }		
		         

		         String entityFieldMsgAttr = valueEle.getAttribute("entityFieldMsgAttr");
		         if(entityFieldMsgAttr != null && ! entityFieldMsgAttr.equals("")){
		        	// The entity field holds the name of a message attribute, not the value
		        	// itself. The value is then read from the message under that name.
		        	String messageAttrName = entity.getStringValue(entityFieldMsgAttr);	
		        	Object value = m.get(messageAttrName);
		        	
		        	if(value == null){
		        		return null;
		        	}
		        	
		        	// In text mode only a non-empty String counts. In node mode a String is parsed
		        	// as XML, a Node is used directly, and a List contributes its first element if
		        	// that element is a Node.
		        	if(type == MessageGenerator.MessageNodeType.text){
			        	if(value instanceof String && ! ((String)value).equals("")){
			        		return new TextNodeValue((String)value);
			        	} 
						return null;
		        	}else if(type == MessageGenerator.MessageNodeType.node){
		        		
		        		if(value instanceof String){
		        			return new XmlStringNodeValue((String)value);
		        		} else if(value instanceof Node){
		        			return new XmlNodeValue((Node)value);
		        		} else if(value instanceof List){
		        			List list = (List)value;
		        			if(list.size() > 0 && list.get(0) instanceof Node){
		        				return new XmlNodeValue((Node)list.get(0));		        				
		        			}
		        		}
			        	return null;		        		
		        	}
		         }		
		         
		         // get the value from a value generator
		         String clazz = valueEle.getAttribute("class");
		         if(clazz != null && ! clazz.equals("")){
		        	 try {
					     // Instantiate a custom Valuecalculator
					     ValueCalculator valueCalculator =  (ValueCalculator)Class.forName(clazz).newInstance();
					     valueCalculator.setFilter(this.filter);
					     valueCalculator.setMessage(this.m);
					     valueCalculator.setDocument(this.generatedDoc);
					     
				         // Set the value calculator parameters
				         String params = valueEle.getAttribute("generateValueParams");
				         if(params != null && ! params.equals("")){
				        	 valueCalculator.setParams(params);
				         }
		         
				         return valueCalculator.getValue();
					}catch(Exception e){
						Trace.error(e);
						return null;
					}
		        }
		     }
		 }
		return null;
	}
}
