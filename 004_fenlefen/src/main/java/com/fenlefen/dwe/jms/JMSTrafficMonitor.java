/*
 * Records JMS traffic as audit legs under a correlation ID. A caller creates an inbound or
 * outbound leg, which is null when that direction is not recorded, then passes messages to
 * onMessage, marks failures with onError and ends with closeLeg. Every public method ignores a
 * null leg, so callers need no separate path for unrecorded traffic. onMessage copies header
 * fields into the leg's values and writes the message properties to a headers stream. When payload
 * recording is enabled for the leg's direction, it also writes the body in a format chosen by
 * message type.
 */
package com.fenlefen.dwe.jms;

import com.fenlefen.common.util.EscapeJSON;
import com.fenlefen.dwe.AuditSettings;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.EventStream;
import com.fenlefen.dwe.Leg;
import com.fenlefen.dwe.OPEventType;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.IntegerField;
import com.fenlefen.vary.StringField;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JMSTrafficMonitor {
	public static enum JMSType { TEXT, BYTES, MAP, OBJECT, STREAM  }

	/**
	 * A single shared event type named "jms" that extends the base operation event. Its fields are
	 * set against each leg's own values (leg.vo), so all legs share the one instance.
	 */
	static class JMSProtocolEvent extends OPEventType {
		JMSProtocolEvent() { super("jms", OPEventType.instance()); }
		public static JMSProtocolEvent instance = new JMSProtocolEvent();

		public StringField  jmsMessageID = new StringField(this, "jmsMessageID");
		public StringField  jmsCorrelationID = new StringField(this, "jmsCorrelationID");
		public StringField  jmsDestination = new StringField(this, "jmsDestination");
		public StringField  jmsProviderURL = new StringField(this, "jmsProviderURL");
		public IntegerField jmsDeliveryMode = new IntegerField(this, "jmsDeliveryMode");
		public IntegerField jmsPriority = new IntegerField(this, "jmsPriority");
		public StringField  jmsReplyTo = new StringField(this, "jmsReplyTo");
		public IntegerField jmsRedelivered = new IntegerField(this, "jmsRedelivered");
		public IntegerField jmsTimestamp = new IntegerField(this, "jmsTimestamp");
		public IntegerField jmsExpiration = new IntegerField(this, "jmsExpiration");
		public StringField  jmsType = new StringField(this, "jmsType");
		
		public StringField jmsStatus = new StringField(this, "jmsStatus");
		public StringField jmsStatusText = new StringField(this, "jmsStatusText");
	}

	private void populate(Leg leg, CorrelationID id,
		String provider, 
		Message msg, 
		String stream,
		String headerStream,
		String status) throws IOException, JMSException 
	{
		JMSProtocolEvent.instance.jmsMessageID     .set(leg.vo, msg.getJMSMessageID());
		JMSProtocolEvent.instance.jmsCorrelationID .set(leg.vo, msg.getJMSCorrelationID());
		JMSProtocolEvent.instance.jmsDestination   .set(leg.vo, getStringValue(msg.getJMSDestination()));
		JMSProtocolEvent.instance.jmsProviderURL   .set(leg.vo, provider);
		JMSProtocolEvent.instance.jmsDeliveryMode  .set(leg.vo, (long)msg.getJMSDeliveryMode());
		JMSProtocolEvent.instance.jmsPriority      .set(leg.vo, (long)msg.getJMSPriority());
		// The redelivered flag is stored in an integer field as 1 for true and 0 for false.
		JMSProtocolEvent.instance.jmsRedelivered   .set(leg.vo, (long)(msg.getJMSRedelivered() ? 1 : 0));
		JMSProtocolEvent.instance.jmsTimestamp     .set(leg.vo, msg.getJMSTimestamp());
		JMSProtocolEvent.instance.jmsExpiration    .set(leg.vo, msg.getJMSExpiration());
		JMSProtocolEvent.instance.jmsType          .set(leg.vo, JMSService.getType(msg));
		JMSProtocolEvent.instance.jmsReplyTo       .set(leg.vo, getStringValue(msg.getJMSReplyTo()));
		
		// The status passed in is recorded as given. onError can later overwrite it with "Failed"
		// and add the throwable's message as status text.
		JMSProtocolEvent.instance.jmsStatus        .set(leg.vo, status);
		
		writeJMSPayload(msg, id, leg, stream, headerStream);
	}

	public Leg createInboundLeg(CorrelationID id) {
		return createLeg(id, true);
	}

	public Leg createOutboundLeg(CorrelationID id) {
		return createLeg(id, false);
	}

	public void onMessage(Leg leg, String provider, Message jmsMsg) throws IOException, JMSException {
		if (null != leg) {
			// leg.isServer selects the direction. Inbound legs use the "received" payload and
			// "rheaders" streams, and outbound legs use "sent" and "sheaders".
			populate(leg, leg.id, provider, jmsMsg, leg.isServer ? "received" : "sent", leg.isServer ? "rheaders" : "sheaders", "Success");
		}
	}

	public void closeLeg(Leg leg) {
		if (null != leg) leg.id.closeLeg(leg);
	}

	public void onError(Leg leg, Throwable t) {
		if (null != leg) {
			JMSProtocolEvent.instance.jmsStatus.set(leg.vo, "Failed");
			if (null != t) JMSProtocolEvent.instance.jmsStatusText.set(leg.vo, t.getMessage());
		}
	}
	
	private Leg createLeg(CorrelationID id, boolean server) {
		if (null == id) return null;
		else {
			// Reads the inbound or outbound recording setting to match the direction. When it is
			// off, no leg is created and null is returned.
			boolean recordTxns = server ? id.getSettings().isRecordInboundTxns() : id.getSettings().isRecordOutboundTxns();
			return recordTxns ? id.newLeg(JMSProtocolEvent.instance, server) : null;
		}
	}

	private void writeJMSPayload(Message jmsMsg, CorrelationID id, Leg leg , String streamName, String propStreamName) throws JMSException, IOException {
		// The headers stream is written whether or not payloads are recorded. Each property
		// becomes a quoted name and a quoted string value, so properties a=1 and b=x give { "a":
		// "1", "b": "x" }.
		try (OutputStream stream = new BufferedOutputStream(new EventStream(id, propStreamName, leg))) {
			try (Writer output = new OutputStreamWriter(stream, "UTF-8")) {
				output.write("{ ");

				try {
					Enumeration<?> names = jmsMsg.getPropertyNames();
					boolean first = true;
					while (names.hasMoreElements()) {
						String name = (String)names.nextElement();
						Object value;
						try {
							// A property whose value cannot be read keeps its name in the output
							// but is given a null value.
							value = jmsMsg.getObjectProperty(name);
						} catch (JMSException ve) {
							value = null;
						}

						// The separator goes before every entry except the first, so no trailing
						// comma is written.
						if (!first) output.write(", "); first = false;
						output.write("\"" + EscapeJSON.escape(name) + "\": \"" + EscapeJSON.escape(getStringValue(value)) + "\"");
					}
				} catch (JMSException ex) {
					Trace.error("Error reading properties of JMS message " + id);
				}

				output.write(" }");
			}
		}

		AuditSettings settings = id.getSettings();
		if (leg.isServer ? settings.isRecordReceivedPayloads() : settings.isRecordSentPayloads()) {
			try (OutputStream stream = new BufferedOutputStream(new EventStream(id, streamName, leg))) {
				JMSType type = getType(jmsMsg);
				// A STREAM message, or a message of no known type, still opens and closes the
				// payload stream but writes no bytes to it.
				if (type != null) switch(type) {
				case TEXT:   writeText((TextMessage)jmsMsg, stream);      break;
				case BYTES:  writeBytes((BytesMessage)jmsMsg, stream);    break;
				case MAP:    writeMap((MapMessage)jmsMsg, stream);        break;
				case OBJECT: writeObject((ObjectMessage)jmsMsg, stream);  break;
				case STREAM: break;
				default: throw new RuntimeException("impossible enum value");
				}
			}
		}
	}

	private static JMSType getType(Message msg) {
		// Checks run in this order, so a message implementing more than one of these interfaces
		// gets the first match.
		if (msg instanceof TextMessage)  return JMSType.TEXT;
		if (msg instanceof BytesMessage) return JMSType.BYTES;
		if (msg instanceof ObjectMessage) return JMSType.OBJECT;
		if (msg instanceof MapMessage) return JMSType.MAP;
		if (msg instanceof StreamMessage) return JMSType.STREAM;
		return null;
	}

	/**
	 * Convert an arbitrary JMS property to a string.
	 * @return   String representation of message property; null if none available
	 */
	private String getStringValue(Object object) {
		if (object != null) {
			return object.toString();
		} else {
			return null;
		}
	}
	
	private void writeText(TextMessage textMsg, OutputStream stream) throws JMSException, IOException {
		String text = textMsg.getText();
		if (text == null) return;
		stream.write(text.getBytes("UTF-8"));
	}

	private void writeBytes(BytesMessage bytesMsg, OutputStream stream) throws JMSException, IOException {
		// Copies the body in 128-byte chunks. For example, a 300-byte body is written as 128, 128
		// and 44 bytes before readBytes returns -1.
		byte[] bytes = new byte[128];
		try {
			// Resetting first makes the copy start at the beginning of the body even after earlier
			// reads. Resetting in finally lets later code read the body again.
			bytesMsg.reset();
			int rc;
			while ((rc = bytesMsg.readBytes(bytes)) != -1) {
				stream.write(bytes, 0, rc);
			}
		} finally {
			bytesMsg.reset();
		}
	}

	private void writeObject(ObjectMessage objMsg, OutputStream stream) throws JMSException, IOException {
		Serializable obj = objMsg.getObject();
                if (obj == null) return;
			
		if (Trace.isDebugEnabled()) Trace.debug("Writing JMS ObjectMessage with the object of type (" + obj.getClass().getName() + " to .dat file");
		
		// Uses standard Java serialization. Closing the object stream also closes the payload
		// stream it wraps.
		try (ObjectOutputStream objOutput = new ObjectOutputStream(stream)) {
			objOutput.writeObject(obj);
		}
	}
	
	private void writeMap(MapMessage jmsMsg, OutputStream stream) throws JMSException, IOException {
		Enumeration en = jmsMsg.getMapNames();

		if (en == null) return;
		if (Trace.isDebugEnabled()) Trace.debug("Writing JMS MapMessage to .dat file");

		List<JSONObject> mapObjects = new ArrayList<JSONObject>();

		while (en.hasMoreElements()) {
			JSONObject obj = new JSONObject();
			String key = (String) en.nextElement();
			obj.put("key", key);
			// Each entry becomes a JSON object holding the key, the value's simple class name and
			// the value. For example, count=3 gives key "count", type "Integer" and value 3, and
			// all entries are collected under a top-level "map" array.
			obj.put("type", jmsMsg.getObject(key).getClass().getSimpleName());
			obj.put("value", jmsMsg.getObject(key));
			
			mapObjects.add(obj);
		}

		JSONObject obj = new JSONObject();
		obj.put("map", mapObjects);

		stream.write(JSONValue.toJSONString(obj).getBytes("UTF-8"));
	}
}
