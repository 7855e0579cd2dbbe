/*
 * Names the keys under which JMS data, headers and size are stored on a circuit message, collects
 * the default JMS property names in one immutable set, and registers a display formatter for
 * destination values. Header keys are built by adding a common prefix to the JMS header name.
 */
package com.fenlefen.dwe.jms;

import com.fenlefen.circuit.format.MessagePropertiesFormatter;
import com.fenlefen.circuit.format.MessagePropertiesFormatterRegistry;
import com.fenlefen.common.util.ImmutablePropertiesSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;

import javax.jms.Destination;

public class JMSMessageProperties {

	public static final String JMS_PROVIDER_URL = "jms.provider.url";
	public static final String JMS_DESTINATION  = "jms.destination";
	public static final String JMS_MESSAGE = "jms.message";
	public static final String JMS_SESSION = "jms.session";
	public static final String JMS_PROPERTIES = "jms.properties";
	/**
	 * E.g. the correlation ID header is stored under "jms.header.JMSCorrelationID".
	 */
	public static final String JMS_HEADER_PREFIX = "jms.header.";//used in the message context for JMS header properties
	public static final String JMS_MESSAGE_BODY_SIZE = "_fenlefenBodySize";//not JMS header prefixed
	public static final String JMS_HEADER_SET = "jms.headerset";

	
	//Direct JMS Headers
	public static final String JMSCorrelationID = JMS_HEADER_PREFIX+"JMSCorrelationID";
	public static final String JMSDeliveryMode = JMS_HEADER_PREFIX+"JMSDeliveryMode";
	public static final String JMSDestination = JMS_HEADER_PREFIX+"JMSDestination";
	public static final String JMSExpiration = JMS_HEADER_PREFIX+"JMSExpiration";
	public static final String JMSMessageID = JMS_HEADER_PREFIX+"JMSMessageID";
	public static final String JMSPriority = JMS_HEADER_PREFIX+"JMSPriority";
	public static final String JMSRedelivered = JMS_HEADER_PREFIX+"JMSRedelivered";
	public static final String JMSReplyTo = JMS_HEADER_PREFIX+"JMSReplyTo";
	public static final String JMSTimestamp = JMS_HEADER_PREFIX+"JMSTimestamp";
	public static final String JMSType = JMS_HEADER_PREFIX+"JMSType";


	//JMS Message Types
	public static final int JMS_TYPE_TEXT_MESSAGE = 1;
	public static final int JMS_TYPE_BYTES_MESSAGE = 2;
	public static final int JMS_TYPE_MAP_MESSAGE = 3;
	public static final int JMS_TYPE_OBJECT_MESSAGE = 4;

	
	/**
	 * Holds the prefix itself as an entry besides the full header keys and "content.body".
	 */
	public static final Set<String> JMS_DEFAULT_PROPS = new ImmutablePropertiesSet(new String[] {
		"content.body",
		JMSMessageProperties.JMS_DESTINATION,
		JMSMessageProperties.JMS_MESSAGE,
		JMSMessageProperties.JMS_SESSION,
		JMSMessageProperties.JMS_PROPERTIES,
		JMSMessageProperties.JMS_HEADER_PREFIX,
		JMSMessageProperties.JMSCorrelationID,
		JMSMessageProperties.JMSDeliveryMode,
		JMSMessageProperties.JMSDestination,
		JMSMessageProperties.JMSExpiration,
		JMSMessageProperties.JMSMessageID,
		JMSMessageProperties.JMSPriority,
		JMSMessageProperties.JMSRedelivered,
		JMSMessageProperties.JMSReplyTo,
		JMSMessageProperties.JMSTimestamp,
		JMSMessageProperties.JMSType});

	static {
		// The string keys are compile-time constants that Java inlines, so using them alone does
		// not run this registration; it runs when the class is initialised, e.g. on first access
		// to JMS_DEFAULT_PROPS.
		MessagePropertiesFormatterRegistry.registerFormatter(JMS_DESTINATION, new DestinationPropertiesFormatter());
	}
	
	static class DestinationPropertiesFormatter implements MessagePropertiesFormatter {
		public DestinationPropertiesFormatter() {
		}

		/**
		 * Rejects null and non-Destination values with IllegalArgumentException; otherwise the
		 * display text is the destination's toString().
		 */
		public String displayFormat(Object value) {
			if (value == null)
				throw new IllegalArgumentException("No value for formatting");
			if (!(value instanceof Destination)) 
				throw new IllegalArgumentException("The value for formatting is not an Destination");
			return ((Destination)value).toString();
		}
		
		public void serializeObject(Object object, ObjectOutputStream stream) throws IOException {
			throw new Error("not implemented");
		}
		
		public Object deserializeObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			throw new Error("not implemented");		
		}
	}
}
