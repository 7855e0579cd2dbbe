/*
 * Records JMS traffic as legs of a correlated transaction. For each message sent or received, it
 * opens a leg of the "jms" event type, copies the message headers into it, and writes the body and
 * the properties to two named event streams on that leg. Received messages are recorded only when
 * the correlation settings enable inbound recording, and sent messages only when outbound
 * recording is on. Send legs are closed here, while receive legs are returned open to the caller.
 * The error callbacks open a leg marked Failed and store the exception text.
 */
package com.fenlefen.dwe.jms;

import com.fenlefen.common.util.EscapeJSON;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.EventStream;
import com.fenlefen.dwe.OPEventType;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.IntegerField;
import com.fenlefen.vary.StringField;
import com.fenlefen.vary.VariantObject;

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

public class JMSTrafficMonitor
{
	public enum JMSType
	{
		TEXT, BYTES, MAP, OBJECT, STREAM
	}

	/**
	 * Singleton description of the jms event type; each field names one column of a leg, and
	 * populate and the error methods write through instance.
	 */
	static class JMSProtocolEvent extends OPEventType
	{
		public StringField  jmsMessageID   = new StringField (this, "jmsMessageID");
		public StringField  jmsCorrelationID = new StringField(this, "jmsCorrelationID");
		public StringField  jmsDestination  = new StringField (this, "jmsDestination");
		public StringField  jmsProviderURL = new StringField (this, "jmsProviderURL");
		public IntegerField jmsDeliveryMode= new IntegerField (this, "jmsDeliveryMode");
		public IntegerField jmsPriority    = new IntegerField (this, "jmsPriority");
		public StringField  jmsReplyTo     = new StringField (this, "jmsReplyTo");
		public IntegerField jmsRedelivered = new IntegerField (this, "jmsRedelivered");
		public IntegerField jmsTimestamp   = new IntegerField (this, "jmsTimestamp");
		public IntegerField jmsExpiration  = new IntegerField (this, "jmsExpiration");
		public StringField  jmsType        = new StringField (this, "jmsType");
		public StringField  jmsStatus      = new StringField (this, "jmsStatus");
		public StringField  jmsStatusText  = new StringField (this, "jmsStatusText");

		JMSProtocolEvent ()
		{
			super("jms", OPEventType.instance());
		}
		public static JMSProtocolEvent instance = new JMSProtocolEvent();
	}

	/**
	 * The redelivered flag is stored as 1 or 0, and a missing destination or reply-to is stored as
	 * null through getStringValue. Status is always Success here; failures are recorded through
	 * onErrorReceive or onErrorSend.
	 */
	private void populate(VariantObject o, CorrelationID id, String provider, Message msg, String stream, String headerStream) throws IOException, JMSException
	{
		JMSProtocolEvent.instance.jmsMessageID   .set (o, msg.getJMSMessageID());
		JMSProtocolEvent.instance.jmsCorrelationID.set (o, msg.getJMSCorrelationID());
		JMSProtocolEvent.instance.jmsDestination  .set (o, getStringValue(msg.getJMSDestination()));
		JMSProtocolEvent.instance.jmsProviderURL  .set (o, provider);
		JMSProtocolEvent.instance.jmsDeliveryMode .set (o, msg.getJMSDeliveryMode());
		JMSProtocolEvent.instance.jmsPriority     .set (o, msg.getJMSPriority());
		JMSProtocolEvent.instance.jmsRedelivered  .set (o, msg.getJMSRedelivered() ? 1L : 0L);
		JMSProtocolEvent.instance.jmsTimestamp    .set (o, msg.getJMSTimestamp());
		JMSProtocolEvent.instance.jmsExpiration   .set (o, msg.getJMSExpiration());
		JMSProtocolEvent.instance.jmsType         .set (o, JMSService.getType(msg));
		JMSProtocolEvent.instance.jmsReplyTo      .set (o, getStringValue(msg.getJMSReplyTo()));
		JMSProtocolEvent.instance.jmsStatus       .set (o, "Success");

		writeJMSPayload (msg, id, JMSProtocolEvent.getLeg (o), stream, headerStream);

	}
	/**
	 * Returns null when inbound recording is off. Unlike onMessageSend, this leaves the leg open
	 * and hands it back to the caller.
	 */
	public VariantObject onMessageReceive (CorrelationID id, String provider, Message msg) throws JMSException, IOException
	{
		if (!id.getSettings().isRecordInboundTxns())
			return null;

		VariantObject o = id.newLeg(JMSProtocolEvent.instance, true);
		populate (o, id, provider, msg, "received", "rheaders");
		return o;
	}
	public void onMessageSend (CorrelationID id, String provider, Message msg) throws JMSException, IOException
	{
		if (!id.getSettings().isRecordOutboundTxns())
			return;

		VariantObject o = id.newLeg(JMSProtocolEvent.instance, false);
		try {
			populate (o, id, provider, msg, "sent", "sheaders");
		} finally {
			id.closeLeg(o);
		}
	}
	public void onErrorReceive (com.fenlefen.circuit.Message m, JMSException exp) throws JMSException
	{
		// o may be null; the fields are then skipped, but closeLeg still runs in finally, as it
		// also does when setting them throws.
		VariantObject o = m.correlationId.newLeg(JMSProtocolEvent.instance, true);
		try {
			if (o != null) {
				JMSProtocolEvent.instance.jmsStatus.set (o, "Failed");
				JMSProtocolEvent.instance.jmsStatusText.set (o, exp.getMessage());
			}
		} finally {
			m.correlationId.closeLeg(o);
		}
	}

	public void onErrorSend (com.fenlefen.circuit.Message m, JMSException exp) throws JMSException
	{
		VariantObject o = m.correlationId.newLeg(JMSProtocolEvent.instance, false);
		try {
			if (o != null) {
				JMSProtocolEvent.instance.jmsStatus.set (o, "Failed");
				JMSProtocolEvent.instance.jmsStatusText.set (o, exp.getMessage());
			}
		} finally {
			m.correlationId.closeLeg(o);
		}
	}

	/**
	 * Writes the body to streamName and the properties to propStreamName on the same leg. A
	 * StreamMessage, or a plain Message of no recognised type, still has its body stream opened
	 * and closed, so that stream is left empty.
	 */
	private void writeJMSPayload (Message jmsMsg, CorrelationID id, int leg, String streamName, String propStreamName) throws JMSException, IOException
	{
		OutputStream stream = new BufferedOutputStream(new EventStream(id, streamName, leg));
		JMSType type = getType(jmsMsg);
		try {
			if (type != null)
			switch (type) {
				case TEXT:
					writeText((TextMessage) jmsMsg, stream);
					break;

				case BYTES:
					writeBytes((BytesMessage) jmsMsg, stream);
					break;
				case MAP:
					writeMap((MapMessage) jmsMsg, stream);
					break;
				case OBJECT:
					writeObject((ObjectMessage) jmsMsg, stream);
					break;
				case STREAM:
					break;
				default:
					// Unreachable while every JMSType constant has a case above.
					throw new RuntimeException("impossible enum value");
			}
		} finally {
			stream.close();
		}

		// Properties become a flat JSON object with every value written as a string: properties
		// id=7 and region=eu give { "id": "7", "region": "eu" }, and a message with no properties
		// gives {  }.
		stream = new BufferedOutputStream(new EventStream(id, propStreamName, leg));
		Writer output = new OutputStreamWriter(stream);
		try {
			Enumeration e = jmsMsg.getPropertyNames();
			output.write("{ ");
			boolean first = true;
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				Object value = jmsMsg.getObjectProperty(name);
				if (!first) output.write(", ");
				first = false;
				output.write("\"" + EscapeJSON.escape(name) + "\": \"" + EscapeJSON.escape(value.toString()) + "\"");
			}
			output.write(" }");
		} finally {
			output.close();
		}
	}

	/**
	 * The checks run in this order, so a message that implements more than one of these interfaces
	 * is classed by the first match; anything else yields null.
	 */
	public static JMSType getType (Message msg)
	{
		if (msg instanceof TextMessage) {
			return JMSType.TEXT;
		}
		if (msg instanceof BytesMessage) {
			return JMSType.BYTES;
		}
		if (msg instanceof ObjectMessage) {
			return JMSType.OBJECT;
		}
		if (msg instanceof MapMessage) {
			return JMSType.MAP;
		}
		if (msg instanceof StreamMessage) {
			return JMSType.STREAM;
		}
		return null;
	}

	public String getStringValue (Object object)
	{
		if (object != null)
			return object.toString();
		return null;
	}

	/**
	 * Closing the writer also closes the stream. The text is encoded with the platform default
	 * charset, and a null body writes nothing.
	 */
	public void writeText (TextMessage textMsg, OutputStream stream) throws JMSException, IOException
	{
		Writer output = new OutputStreamWriter(stream);
		String text = textMsg.getText();
		if (text != null)
			output.write(text);
		output.close();
	}

	/**
	 * The first reset rewinds the body to its start, and the reset in finally leaves it readable
	 * from the start for later code. The body is copied in 128-byte chunks until readBytes returns
	 * -1.
	 */
	public void writeBytes (BytesMessage bytesMsg, OutputStream stream) throws JMSException, IOException 
	{
		byte[] bytes = new byte[128];
		int rc;
		try {
			bytesMsg.reset();
			while ((rc = bytesMsg.readBytes(bytes)) != -1) {
				stream.write(bytes, 0, rc);
			}
		} finally {
			bytesMsg.reset();
		}
	}

	/**
	 * Stores the object with Java serialization, so the stream holds a serialization header
	 * followed by the object graph, or a null marker when getObject returns null.
	 */
	public void writeObject (ObjectMessage objMsg, OutputStream stream) throws JMSException, IOException
	{
		ObjectOutputStream objOutput = new ObjectOutputStream(stream);

		Serializable obj = objMsg.getObject();

		if (Trace.isDebugEnabled()) {
			if(obj != null) {
				Trace.debug("Writing JMS ObjectMessage with the object of type (" + obj.getClass().getName() + " to .dat file");
			}
		}

		objOutput.writeObject(obj);
		objOutput.close();
	}

	/**
	 * Each entry becomes a JSON object with key, type (the simple class name of the value) and
	 * value members, and all of them are collected under a top-level "map" array. For example, an
	 * entry "count" holding the Integer 5 gives key count, type Integer and value 5.
	 */
	public void writeMap (MapMessage jmsMsg, OutputStream stream) throws JMSException, IOException 
	{
		Writer output = new OutputStreamWriter(stream);

		if(Trace.isDebugEnabled()) {
			Trace.debug("Writing JMS MapMessage to .dat file");
		}

		List<JSONObject> mapObjects = new ArrayList<JSONObject>();
		JSONObject obj;
		for(Enumeration en = jmsMsg.getMapNames(); en.hasMoreElements();) {
			obj = new JSONObject();
			String key = (String) en.nextElement();

			obj.put("key", key);
			obj.put("type", jmsMsg.getObject(key).getClass().getSimpleName());
			obj.put("value", jmsMsg.getObject(key));

			mapObjects.add(obj);

		}
		obj = new JSONObject();
		obj.put("map", mapObjects);
		output.write(JSONValue.toJSONString(obj));
		output.close();
	}
}
