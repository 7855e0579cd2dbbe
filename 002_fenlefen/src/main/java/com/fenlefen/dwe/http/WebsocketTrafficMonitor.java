/*
 * Records one websocket frame as a traffic-monitor leg around a policy run. The constructor builds
 * a correlation ID from the transaction settings. It opens a leg only when the audit settings
 * record that direction: inbound for client frames, outbound otherwise. Without a leg, every
 * recording step below does nothing. Callers go in this order: beforePolicy, then one of
 * afterPolicySuccess, afterPolicyFailed or afterPolicyException, then close, then inactive.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.IOUtil;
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

public class WebsocketTrafficMonitor  {
	public static final String BODY_PROPERTY = "content.body";
	/**
	 * Holds the natively supplied event type shared by all monitors; its fields are set per leg
	 * through leg.vo.
	 */
	private static WebsockEvent websockEvent = WebsockEvent.instance();
	final CorrelationID corId;
	final Leg leg;
	final AuditSettings auditSettings;
	final boolean  isClient;
	final WebsocketTransaction txn;



	WebsocketTrafficMonitor(WebsocketTransaction txn, boolean isClient) {
		corId = new CorrelationID( txn.getSettings() );
		this.isClient = isClient;
		this.auditSettings = corId.getSettings();
		leg = (isClient && auditSettings.isRecordInboundTxns()) || 
				(!isClient && auditSettings.isRecordOutboundTxns()) ?
						corId.newLeg(websockEvent, isClient) : null;
						this.txn = txn;

	}

	void beforePolicy(Message m) throws IOException {

		//enter corid. dont leave until policy is over
		corId.active();

		// The ID has already been activated even when this direction is not recorded, so
		// inactive() is still needed to balance it.
		if (leg != null) {
			Body body = (Body) m.get(WebsocketTrafficMonitor.BODY_PROPERTY);
			Trace.debug("Traffic monitor enabled for " + (isClient?"client":"server") + " " + corId.toString());

			// set the initial values of attributes
			websockEvent.origin.set( leg.vo,  (isClient ? "client" : "server") );


			// Opcode 1 is reported as "text"; every other value, continuation included, is
			// reported as "binary".
			websockEvent.opcode.set( leg.vo,  ( txn.getOpcode()==1 ?  "text" : "binary" ));
			websockEvent.mask.set( leg.vo,  txn.getMask() );
			websockEvent.length.set( leg.vo,  txn.getLength() );
			websockEvent.wsPeerRemoteAddr.set( leg.vo,  txn.getPeerRemoteAddr().getHostString() );
			websockEvent.wsPeerLocalAddr.set( leg.vo,  txn.getPeerLocalAddr().getHostString() );
			websockEvent.wsPeerRemotePort.set( leg.vo,  Integer.toString(txn.getPeerRemoteAddr().getPort() ));
			websockEvent.wsPeerLocalPort.set( leg.vo,   Integer.toString(txn.getPeerLocalAddr().getPort()));
			// The received byte count is the length of the body's source before any policy has
			// run.
			TXNEventType.instance().bytesReceived.set( leg.vo,  body.getSource().getLength() );
			TXNEventType.instance().localAddr.set( leg.vo,  txn.getLocalAddr().getHostString() );
			TXNEventType.instance().remoteAddr.set( leg.vo,  txn.getRemoteAddr().getHostString() );
			TXNEventType.instance().localPort.set( leg.vo,  Integer.toString(txn.getLocalAddr().getPort()) );
			TXNEventType.instance().remotePort.set( leg.vo,  Integer.toString(txn.getRemoteAddr().getPort()) );
			websockEvent.uri.set( leg.vo,  txn.getPath() );

			// save payload
			InputStream is = null;
			EventStream es = null;
			try {
				is = body.getInputStream(0);
				es = new EventStream( corId, "received" , leg);
				// Copies the whole frame payload from offset 0 into the "received" stream; the
				// input and the event stream are closed even if the copy throws.
				Util.relay(is,es);
			}finally {
				IOUtil.closeQuietly(is);
				if (es != null)
					es.close();
			}


			// Exposes the leg's values to policy under "leg0".
			m.put("leg0", leg.vo);
		}
	}

	void afterPolicySuccess(Message m) throws IOException {

		if (leg != null) {
			EventStream es = null;
			// Reads the body again from the message, so the sent size and payload reflect any body
			// the policy put in its place.
			Body body = (Body) m.get(WebsocketTrafficMonitor.BODY_PROPERTY);

			try {
				TXNEventType.instance().bytesSent.set( leg.vo,  body.getSource().getLength() );
				OPEventType.instance().finalStatus.set( leg.vo,  "Pass" );

				// save sent payload
				es = new EventStream( corId, "sent" ,leg );

				body.write(es, 64);
			}finally {
				if (es != null)
					es.close();
			}
		}
	}

	void afterPolicyFailed() throws IOException {

		if(leg != null)
			OPEventType.instance().finalStatus.set( leg.vo,  "Fail" );
	}

	void afterPolicyException() throws IOException {
		if(leg != null)
			OPEventType.instance().finalStatus.set( leg.vo,  "Error" );

	}



	/**
	 * Ends the leg but not the ID; inactive() is a separate final call.
	 */
	void close() {
		if (leg != null)
			corId.closeLeg(leg);
	}

	void inactive() {

		corId.inactive();
	}


}
