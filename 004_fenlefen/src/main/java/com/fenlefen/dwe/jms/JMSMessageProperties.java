/*
 * Defines the attribute names under which the JMS consumer stores the provider URL, destination,
 * raw message, session, properties and headers, plus numeric codes for JMS body types.
 * JMS_DEFAULT_PROPS gathers the standard names into one immutable set. A static initialiser
 * registers a formatter so the destination attribute is displayed through its toString.
 */
package com.fenlefen.dwe.jms;

import com.axway.defence.validation.ValidatingObjectInputStream;
import com.fenlefen.circuit.format.MessagePropertiesFormatter;
import com.fenlefen.circuit.format.MessagePropertiesFormatterRegistry;
import com.fenlefen.common.util.ImmutablePropertiesSet;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Set;

import javax.jms.Destination;

public class JMSMessageProperties {
	//JMS provider properties
	public static final String JMS_PROVIDER_URL = "jms.provider.url";
	public static final String JMS_DESTINATION = "jms.destination"; 	
	public static final String JMS_MESSAGE = "jms.message"; 
	public static final String JMS_SESSION = "jms.session";

	public static final String JMS_PROPERTIES = "jms.properties";
	public static final String JMS_HEADER_PREFIX = "jms.header.";
	
	/**
	 * This same literal is the name JMSConsumer parses as the received byte count.
	 */
	public static final String JMS_MESSAGE_BODY_SIZE = "_fenlefenBodySize";

	public static final String JMS_HEADER_SET = "jms.headerset";	

	// JMS headers
	public static final String JMSCorrelationID = JMS_HEADER_PREFIX + "JMSCorrelationID";
	public static final String JMSDeliveryMode = JMS_HEADER_PREFIX + "JMSDeliveryMode";
	public static final String JMSDestination = JMS_HEADER_PREFIX + "JMSDestination"; 
	public static final String JMSExpiration = JMS_HEADER_PREFIX + "JMSExpiration";
	public static final String JMSMessageID = JMS_HEADER_PREFIX + "JMSMessageID";
	public static final String JMSPriority = JMS_HEADER_PREFIX + "JMSPriority";
	public static final String JMSRedelivered = JMS_HEADER_PREFIX + "JMSRedelivered";
	public static final String JMSReplyTo = JMS_HEADER_PREFIX + "JMSReplyTo";
	public static final String JMSTimestamp = JMS_HEADER_PREFIX + "JMSTimestamp";
	public static final String JMSType = JMS_HEADER_PREFIX + "JMSType";

	// JMS message types
	public static final int JMS_TYPE_TEXT_MESSAGE = 1;
	public static final int JMS_TYPE_BYTES_MESSAGE = 2;
	public static final int JMS_TYPE_MAP_MESSAGE = 3;
	public static final int JMS_TYPE_OBJECT_MESSAGE = 4;
	
	/**
	 * Includes "content.body" and the bare header prefix alongside the named attributes.
	 */
	public static final Set<String> JMS_DEFAULT_PROPS= new ImmutablePropertiesSet(
			new String[] {"content.body", JMS_DESTINATION,
				JMS_MESSAGE, JMS_SESSION, JMS_PROPERTIES, JMS_HEADER_PREFIX,
				JMSCorrelationID, JMSDeliveryMode, JMSDestination, JMSExpiration,
				JMSMessageID, JMSPriority, JMSRedelivered, JMSReplyTo, JMSTimestamp,
				JMSType
			});

	static class DestinationPropertiesFormatter implements MessagePropertiesFormatter{

		public DestinationPropertiesFormatter() {}

		@Override
		public String displayFormat(Object value) {
			if (value==null){
				throw new IllegalArgumentException("No value for formatting");
			}
			if (!(value instanceof Destination)){
				throw new IllegalArgumentException("The value for formatting is not an Destination");
			}
			Destination destination = (Destination)value;
			return destination.toString();
		}

		/**
		 * Serialising or deserialising through this formatter raises an Error instead of
		 * returning.
		 */
		public void serializeObject(Object object, ObjectOutputStream stream)
				throws IOException {
			throw new Error("not implemented");
		}
		
		public Object deserializeObject(ValidatingObjectInputStream in) throws IOException, ClassNotFoundException {
			throw new Error("not implemented");
		}
	};
	
	static{
			// Runs once, when this class is initialised.
			MessagePropertiesFormatterRegistry.registerFormatter(JMS_DESTINATION, new DestinationPropertiesFormatter());
	}
}
