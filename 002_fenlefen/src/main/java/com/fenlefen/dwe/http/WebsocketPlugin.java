package com.fenlefen.dwe.http;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.authn.HTTP401Exception;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.circuit.log.AccessLogger2;
import com.fenlefen.circuit.net.ConnectionProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.TrafficMonitorMessageListener;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.http.Util;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.api.MetricException;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebsocketPlugin extends NativeModule {
	/** content type the plugin will assign to payload in order invoke policy */
	private ContentType contentType;

	/** executed any time ws is created / upgraded */
	private Circuit onUpgradeCircuit;

	/** executed for frames coming from the client */
	private Circuit   onIncomingFrameCircuit;

	/** executed for frames coming from the server */
	private Circuit   onOutgoingFrameCircuit;

	/** executed any time ws is destroyted */
	private Circuit   onCloseCircuit;

	/** access logging for upgrade messages */
	private boolean enableAccessLogging = false;

	private GenericFaultProcessor lastChanceHandler;
	
	public WebsocketPlugin() {
		Trace.debug("Created websock plugin");
	}

	/**
	 * Circuits whose evaluate flag is off stay null. Any parse or lookup failure is rethrown as an
	 * EntityStoreException.
	 */
	public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
		super.configure(pack, obj);
		try {

			contentType = (ContentType) ContentType.PARSER.parse(obj.getStringValue("contentType"));

			if( obj.getBooleanValue("evaluate_on_upgrade") ) {
				onUpgradeCircuit = pack.getCircuit( obj.getReferenceValue("on_upgrade_policy") );
			}

			if(obj.getBooleanValue("evaluate_incoming")) {
				onIncomingFrameCircuit = pack.getCircuit( obj.getReferenceValue("incomingPolicy") );
			}

			if(obj.getBooleanValue("evaluate_outgoing")) {
				onOutgoingFrameCircuit = pack.getCircuit(obj.getReferenceValue("outgoingPolicy"));
			}

			// Access logging stays off unless the key is present and true.
			if( obj.containsKey("enableAccessLogging") ) {
				enableAccessLogging = obj.getBooleanValue("enableAccessLogging");
			}

			// The close circuit needs the key to be present and true. Without it, onUpgraderesolve
			// completes the message straight away instead of keeping it for onClose.
			if( obj.containsKey("evaluate_on_close") && obj.getBooleanValue("evaluate_on_close") ) {
				onCloseCircuit = pack.getCircuit( obj.getReferenceValue("on_close_policy") );
			}

			lastChanceHandler = new GenericFaultProcessor();
			
		} catch (Exception e) {
			throw new EntityStoreException("config error", e);
		}

	}

	/**
	 * Runs the frame policy on the payload and, if the policy passes, writes the policy's body to
	 * os as frames. Returns the policy result, with 2 meaning passed.
	 */
	private int onFrame(ContentSource cs, OutputStream os, boolean client, Map<String, Object> context, WebsocketTransaction txn)
			throws IOException {
		//place our passed content into a body
		Body originalBody = Body.create(null, contentType, cs);
		Body policyBody = null;
		WebsockOutputStream wso = null;
		
		WebsocketTrafficMonitor tmInstance = new WebsocketTrafficMonitor( txn, client );
		Message m = new Message( tmInstance.corId, this, null );
		
		// 2 = policy passed
		int rc = 2;
		try {
			//put the body into the message
			m.put(WebsocketTrafficMonitor.BODY_PROPERTY, originalBody);

			//assign traffic monitoring webser event data
			tmInstance.beforePolicy( m );
			
			//
			// we need to install a message listener whose job it is to save
			// the websocket communication to the appropriate websock data stream
			m.addMessageListener(TrafficMonitorMessageListener.instance());

			//be sure to push a scope
			m.push(new HashMap<String, Object>());

			//write stuff to metadata that may be used by policy
			m.put("websock.fromclient", client);
			m.put("websock.origin", client ? "client" : "server");
			m.put("websock.context", context);
			m.put("websock.upgrade", "false");

			if (Trace.isDebugEnabled()) {
				if (client) {
					Trace.debug("Invoking policy for outgoing frame");
				} else {
					Trace.debug("Invoking policy for incomming frame");
				}
			}

			//incoming- client-sourced content is incoming from logical client 
			rc = InvocationEngine.processMessage(new InvocationContext(this, this.lastChanceHandler, client ? onIncomingFrameCircuit : onOutgoingFrameCircuit), m);

			if (rc == 2) {

				//get other body as dictated by the policy
				policyBody = (Body)m.get(WebsocketTrafficMonitor.BODY_PROPERTY);

				tmInstance.afterPolicySuccess( m);

				//write the correct type of output
				int opcode = txn.getOpcode();
				// Frames that came from the client are written masked, since WebSocket requires
				// client-to-server frames to be masked.
				wso = new WebsockOutputStream(client , os, opcode);
				policyBody.write(wso, 0);

				updateRTMStats("successes");
				
			} else {
				tmInstance.afterPolicyFailed();

				updateRTMStats("failures");
			}

		} catch(Throwable t) {
			tmInstance.afterPolicyException();

			updateRTMStats("exceptions");
			throw t;
		} finally {
			//one way or another, perform cleanup tasks
			tmInstance.close();
			// The payload is logged before the message is completed.
			TrafficMonitorMessageListener.instance().logFinalPayload(m);
			m.complete();
			os.close();

			if(wso != null)
				wso.close();
			
			// The policy may return the original body, so it is disposed only when it is a
			// different object, to avoid disposing the same body twice.
			if (policyBody != null && !originalBody.equals(policyBody))
				policyBody.dispose();
			originalBody.dispose();

			// Pairs with corId.active() in beforePolicy, and runs on every path.
			tmInstance.inactive();
		}
		return rc;
	}

	void updateRTMStats(String statName) {
		
		if (RealtimeMonitoring.isMonitoringEnabled()) {
			MetricGroup systemOverViewMG = RealtimeMonitoring.getSystemOverviewMetrics();
			try {
				systemOverViewMG.increment(statName);
			} catch (MetricException e) {
				Trace.error("Failed to update websocket realtime monitoring stats", e);
			}
		}
	}
	
	public int onIncomingFrame(ContentSource cs, OutputStream os, boolean client, Map<String,Object> context, WebsocketTransaction txn) throws IOException
	{
		// Opens a disposer scope for this frame, so objects registered on this thread during the
		// policy are disposed when it ends.
		Disposer.pushForThread();
		try {
			Trace.debug("Invoking policy for incoming frame");
			return onFrame(cs ,os,client,context,txn);
		} catch(Throwable t) {
			throw t;
		}finally {
			Disposer.popForThread().disposeAll();
		}
	}

	public int onOutgoingFrame(ContentSource cs, OutputStream os, boolean client, Map<String,Object> context, WebsocketTransaction txn) throws IOException
	{
		Disposer.pushForThread();
		try {
			Trace.debug("Invoking policy for outgoing frame");
			return onFrame(cs ,os,client,context,txn);
		} catch(Throwable t) {
			throw t;
		}finally {
			Disposer.popForThread().disposeAll();
		}
	}

	/**
	 * Any error is logged and gives null, the same as a refused upgrade.
	 */
	public WSRemotePeer onUpgrade(CorrelationID id, Map<String,Object> context, ServerTransaction tx, HTTPProtocol protocol) throws IOException			
	{
		try {
			return onUpgraderesolve(id, context, tx, protocol);
		} catch(Throwable t) {
			Trace.error("error processing websock upgrade", t);
			return null;
		}
	}
	
	private WSRemotePeer onUpgraderesolve(CorrelationID id, Map<String,Object> context, ServerTransaction tx, HTTPProtocol protocol) throws IOException, HTTP401Exception			
	{
		Map<String,Object> accessLogMsgAtts = null;
		Integer responseCode = null;

		//set message like this in order to include leg information
		HTTPMessage m = new HTTPMessage(null, protocol, tx, id, this, context);

		//inject the incoming http headers from the upgrade transaction
		m.getHttpHeaders().addHeader("Upgrade", "websocket");
		// Upgrade headers are added so the policy sees the request as a WebSocket upgrade.
		m.getHttpHeaders().addHeader("Connection", "upgrade, keep-alive");

		try
		{
			m.put("http.destination.protocol", "ws");
			m.put("http.destination.host",m.getHttpHeaders().get("Host"));

			//be sure to push a scope
			m.push(new HashMap<String, Object>());

			//
			// we need to install a message listener whose job it is to save
			// the websocket communication to the appropriate websock data stream
			m.addMessageListener(TrafficMonitorMessageListener.instance());

			//write stuff to metadata
			m.put("websock.origin", "client");
			m.put("websock.context", context);
			m.put("websock.upgrade", "true");

			m.put("leg0", tx.getOPEvent());

			if(enableAccessLogging && AccessLogger2.getInstance() != null) {
				accessLogMsgAtts = AccessLogger2.getInstance().getInitialMsgAtts(m);
			}

			InvocationEngine.processMessage(new InvocationContext(this, lastChanceHandler, onUpgradeCircuit), m);

			if(accessLogMsgAtts != null) {
				accessLogMsgAtts.put("content.body", m.get("content.body"));
			}

			// check if a response response body and headers were added by policy & respond as necessary
			if (tx.isWritable()) {
				responseCode = (Integer) m.get("http.response.status");
				Body responseBody = (Body) m.get("content.body");
				String responseText = (String) m.get("http.response.info");
				HeaderSet httpHeaders = (HeaderSet) m.get("http.headers");

				// marker saying that http intercepts should not be executed on responses
				int flags = 4;
				// if this is set, put the connection into push mode
				if(m.get("dwe.pushresponse")!=null) {
					flags |= 8;
					//un-enter the service to let go of the inbound request
					Service.getInstance().inactive(); 
				}
				if(Trace.isDebugEnabled()){
					Trace.debug("Processed on_upgrade: response code: "+responseCode);
				}

				Util.removeContentTransferEncoding(responseBody);
				// These request-side headers are removed before the policy's headers are sent back
				// in the upgrade response.
				httpHeaders.remove("X-CorrelationID");
				httpHeaders.remove("Origin");
				httpHeaders.remove("Access-Control-Request-Method");
				httpHeaders.remove("Access-Control-Request-Headers");
				// No response is sent when the policy set no status.
				if (responseCode != null)
					tx.sendResponse(responseCode.intValue(), responseText == null?"Hogi, hogi, hogi" : responseText, httpHeaders, responseBody, flags);

				//return the new object
				return responseCode != null && responseCode == 101 ? ConnectionProcessor.getMessageConnection( m ) : null;

			} else {
				return null;
			}


		} finally {
			if( accessLogMsgAtts != null ) {
				try {
					accessLogMsgAtts.put("http.response.status",
							responseCode != null ? responseCode.intValue() : javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
					AccessLogger2.getInstance().log( accessLogMsgAtts );
				} catch(Throwable e) {
					Trace.error("Error caught while logging Websocket transaction access record", e);
				}
			}

			// When a close circuit exists, the message is kept under its correlation id regardless
			// of the upgrade outcome. onCloseresolve completes it later.
			if(onCloseCircuit != null) {
				if(Trace.isDebugEnabled()) {
					Trace.debug("Storing message for 'onClose' execution: " + id);
				}
				this.processingMessages.put(id, m);
			} else {
				if(Trace.isDebugEnabled()) {
					Trace.debug("Completing message: " + id);
				}
				
				try {
					TrafficMonitorMessageListener.instance().logFinalPayload(m);
				} catch(Throwable t) {
					Trace.error("Error caught while logging Websocket response payload to traffic monitor", t);
				}
				m.complete();
			}
		}
	}

	private final Map<CorrelationID, Message> processingMessages = new ConcurrentHashMap<CorrelationID, Message>();

	public int onClose(CorrelationID id) {
		try {
			return onCloseresolve(id);
		} catch(Throwable t) {
			Trace.error("error processing websock close", t);
			// Returns 1 for any error, matching the result for an unknown id.
			return 1;
		}
	}

	private int onCloseresolve(CorrelationID id) {
		// Removing the entry means each id is processed once. A repeated close for the same id
		// returns 1.
		Message m = this.processingMessages.remove( id );
		if(m == null) {
			Trace.error("Could not process Websocket onClose policy: message '" + id + "' not found");
			return 1;
		}

		try {
			//write stuff to metadata
			m.put("websock.upgrade", "false");
			m.put("websock.close", "true");

			return InvocationEngine.processMessage(new InvocationContext(this, lastChanceHandler, onCloseCircuit), m);

		} finally {

			if(Trace.isDebugEnabled()) {
				Trace.debug("Closing & completing message: " + id);
			}

			TrafficMonitorMessageListener.instance().logFinalPayload(m);
			m.complete();
		}
	}
}
