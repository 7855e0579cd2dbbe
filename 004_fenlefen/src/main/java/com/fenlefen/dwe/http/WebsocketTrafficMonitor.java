package com.fenlefen.dwe.http;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.AuditSettings;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.EventStream;
import com.fenlefen.dwe.Leg;
import com.fenlefen.dwe.OPEventType;
import com.fenlefen.dwe.TXNEventType;
import com.fenlefen.mime.Body;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/*
 * A class to handle the websocket traffic-monitor related functionality.
 */
public class WebsocketTrafficMonitor {
	public static final String BODY_PROPERTY = "content.body";
	
	private static WebsockEvent websockEvent = WebsockEvent.instance();
	
	/**
	 * Each instance, and so each frame, gets a fresh correlation id.
	 */
	final CorrelationID corId = new CorrelationID();
	
	final Leg leg;
	final AuditSettings auditSettings;
	final boolean isClient;
	final WebsocketTransaction txn;

	/**
	 * sets leg if required, else null
	 */
	WebsocketTrafficMonitor(WebsocketTransaction txn, boolean isClient) {
		this.isClient = isClient;
		
		auditSettings = corId.getSettings();
		// A leg exists only for client frames when inbound recording is on, or for server frames
		// when outbound recording is on. With a null leg the recording methods do nothing.
		leg = (isClient && auditSettings.isRecordInboundTxns()) || (!isClient && auditSettings.isRecordOutboundTxns()) ? corId.newLeg(websockEvent, isClient) : null;		
		
		this.txn = txn;
	}
	
	/**
	 * Record the payload and transaction details before invoking policy
	 * 
	 * @param m the message holding the frame body
	 * @throws IOException
	 */
	void beforePolicy(Message m) throws IOException {
		// Always marked active, even without a leg; inactive() reverses this.
		corId.active();
		if(leg !=null) {
			Body body = (Body) m.get(BODY_PROPERTY);
			Trace.debug("Traffic monitor enabled for " + ((isClient) ? "client" : "server") + " " + corId.toString());

			// Add the payload(body) and the transaction details into the model
			websockEvent.origin.set(leg.vo, isClient ? "client" : "server");
			// Opcode 1 is recorded as "text"; any other opcode is recorded as "binary".
			websockEvent.opcode.set(leg.vo, txn.getOpcode() == 1 ? "text" : "binary");
			websockEvent.mask.set(leg.vo, txn.getMask());
			websockEvent.length.set(leg.vo, txn.getLength());
			websockEvent.wsPeerRemoteAddr.set(leg.vo, txn.getPeerRemoteAddr().getHostString());
			websockEvent.wsPeerLocalAddr.set(leg.vo, txn.getPeerLocalAddr().getHostString());

			// These should be string values.  
			websockEvent.wsPeerRemotePort.set(leg.vo, Integer.toString(txn.getPeerRemoteAddr().getPort()));
			websockEvent.wsPeerLocalPort.set(leg.vo, Integer.toString(txn.getPeerLocalAddr().getPort()));			
			// Counts the original frame, before the policy runs.
			TXNEventType.instance().bytesReceived.set(leg.vo, body.getSource().getLength());
			TXNEventType.instance().localAddr.set(leg.vo, txn.getLocalAddr().getHostString());
			TXNEventType.instance().remoteAddr.set(leg.vo, txn.getRemoteAddr().getHostString());
			// These should be string values.  
			TXNEventType.instance().localPort.set(leg.vo, Integer.toString(txn.getLocalAddr().getPort()));
			TXNEventType.instance().remotePort.set(leg.vo, Integer.toString(txn.getRemoteAddr().getPort()));

			websockEvent.uri.set(leg.vo, txn.getPath());

			InputStream is = null;
			EventStream es = null;
			// The stream is closed even if the relay fails.
			try {
				is = body.getInputStream(0);
				es = new EventStream(corId, "received", leg);
				Util.relay(is, es);
			} finally {
				IOUtils.closeQuietly(is);
				if (es != null) {
					es.close();
				}
			}
			
			m.put("leg0", leg.vo);
		}
	}
	
	/**
	 * Record the payload & transaction details after successful policy execution.
	 * 
	 * @param m the message holding the frame body
	 * @throws IOException
	 */
	void afterPolicySuccess(Message m) throws IOException {
		if (leg != null) {
			EventStream es = null;
			Body body = (Body) m.get(BODY_PROPERTY);
			try{
				// Counts the body after the policy, which may differ from the received one.
				TXNEventType.instance().bytesSent.set(leg.vo, body.getSource().getLength());
				OPEventType.instance().finalStatus.set(leg.vo, "Pass");
				es = new EventStream(corId, "sent", leg);
				body.write(es, 64);
			} finally {
				if (es != null) {
					es.close();
				}
			}
		}
	}
	
	/**
	 * Log transaction details after policy execution failed.
	 */
	void afterPolicyFailed() throws IOException {
		if (leg != null) {
			OPEventType.instance().finalStatus.set(leg.vo, "Fail");			
		}
	}
	
	/**
	 * Log transaction details after exception occurred during policy execution.
	 */
	void afterPolicyException() throws IOException {
		if (leg != null) {
			OPEventType.instance().finalStatus.set(leg.vo, "Error");
		}
	}
	
	/**
	 * Must run before inactive(), so the leg is saved while the id is still active.
	 */
	void close() {
		if (leg != null) {
			// Save all the recorded Event stream into this leg
			corId.closeLeg(leg);
		}		
	}
	
	void inactive() {
		corId.inactive();
	}

}
