/*
 * Runs configured policy circuits over a WebSocket connection: one when the HTTP upgrade request
 * arrives, and one for each incoming or outgoing frame. configure parses the frame content type
 * and resolves each circuit only when its evaluate flag is set, so it must run before any
 * callback. Each frame callback wraps the frame in a Message and runs the circuit. When the
 * circuit returns 2, the callback writes the resulting body back out as WebSocket frames.
 * onUpgrade runs the upgrade circuit, sends the HTTP response the circuit produced, and returns
 * the connection recorded on the message, or null.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.authn.HTTP401Exception;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.circuit.net.ConnectionProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.CachedConnection;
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
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.VariantObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class WebsocketPlugin extends NativeModule
{

	/**
	 * Content type used to build every frame Body; it is parsed once, in configure.
	 */
	private ContentType contentType;

	/**
	 * Each of these circuits stays null when its matching evaluate flag is false.
	 */
	private Circuit onUpgradeCircuit;
	private Circuit onIncomingFrameCircuit;
	private Circuit onOutgoingFrameCircuit;
	/**
	 * Passed as the last-chance fault handler to every InvocationContext built here.
	 */
	private GenericFaultProcessor lastChanceHandler;

	public WebsocketPlugin()
	{
		Trace.debug("created websock plugin");
	}

	@Override
	public void configure(ConfigContext pack, Entity obj)
		throws EntityStoreException
	{
		super.configure(pack, obj);
		
		try
		{
			// Any failure in this block, such as a bad content type or circuit reference, is
			// rethrown as an EntityStoreException that keeps the cause.
			contentType = (ContentType) ContentType.parser.parse(obj.getStringValue("contentType"));

			if ( obj.getBooleanValue("evaluate_on_upgrade") ) {
				onUpgradeCircuit = pack.getCircuit(obj.getReferenceValue("on_upgrade_policy"));
			}

			if ( obj.getBooleanValue("evaluate_incoming") ) {
				onIncomingFrameCircuit = pack.getCircuit(obj.getReferenceValue("incomingPolicy"));
			}

			if ( obj.getBooleanValue("evaluate_outgoing") ) {
				onOutgoingFrameCircuit = pack.getCircuit(obj.getReferenceValue("outgoingPolicy"));
			}

			lastChanceHandler = new GenericFaultProcessor();

		} catch(Exception e)
		{
			throw new EntityStoreException("config error", e);
		}
	}
	
	/**
	 * The frame body read from cs becomes content.body, and leg0 ties the message to the
	 * transaction's OP event. websock.upgrade is "false" here, which separates frame processing
	 * from the upgrade path.
	 */
	private int onIncomingFrame_(ContentSource cs, OutputStream os, CorrelationID id, boolean client, Map<String, Object> context, Transaction txn) throws IOException {
	
		Body b = Body.create(null, contentType, cs);
		
		Message m = new Message(id, this, context);
		
		int rc = 1;
	    
		try {
			m.addMessageListener(TrafficMonitorMessageListener.instance());

			VariantObject o = txn.getOPEvent();
			
			m.push(new HashMap<>());
			
			m.put("leg0", o);
			m.put("content.body", b);
			m.put("websock.fromclient", client);
			m.put("websock.origin", client ? "client" : "server");
			m.put("websock.context", context);		
			m.put("websock.upgrade", "false");
		    
		    ByteArrayOutputStream in = new ByteArrayOutputStream();
		    b.write(in, 0);
		   
	    	rc = InvocationEngine.processMessage(new InvocationContext(this, lastChanceHandler, onIncomingFrameCircuit), m);
	    	Trace.debug("incoming frame result: " + rc);
	    	// Only a result of 2 produces output: the current content.body, possibly replaced by
	    	// the circuit, is re-framed onto os. Frames are masked when client is true, and
	    	// close() writes the final frame with the FIN bit set.
	    	if (rc == 2) {
	    		b = (Body) m.get("content.body");
	    		WebsockOutputStream wso = new WebsockOutputStream(client, os);
	    		b.write(wso, 4);
	    		wso.close();
	    	}
		}
		finally {
			// Runs even when the circuit throws, so the final payload is logged and the message
			// completed on every path.
			TrafficMonitorMessageListener.instance().logFinalPayload(m);
			m.complete();
		}
		
		return rc;
	}
	
	/**
	 * Each call gets its own Disposer scope, pushed here and popped in finally. Objects registered
	 * while handling the frame are therefore disposed even if processing throws.
	 */
	public int onIncomingFrame(ContentSource cs, OutputStream os, CorrelationID id, boolean client, Map<String, Object> context, Transaction txn) throws IOException {
		Disposer.pushForThread();
		try {
			Trace.debug("invoking policy for incoming frame");
			return onIncomingFrame_(cs, os, id, client, context, txn);
		} finally {
			Disposer.popForThread().disposeAll();
		}
	}

	/**
	 * Mirrors onIncomingFrame, but runs the outgoing circuit.
	 */
	public int onOutgoingFrame(ContentSource cs, OutputStream os, CorrelationID id, boolean client, Map<String, Object> context, Transaction txn) throws IOException {
		Disposer.pushForThread();
		try {
			Trace.debug("invoking policy for outgoing frame");
			return onOutgoingFrame_(cs, os, id, client, context, txn);
		} finally {
			Disposer.popForThread().disposeAll();
		}
	}

	private int onOutgoingFrame_(ContentSource cs, OutputStream os, CorrelationID id, boolean client, Map<String, Object> context, Transaction txn) throws IOException {
		
		Body b = Body.create(null, contentType, cs);

		// Unlike the incoming path, this Message is built without the context map; the map is
		// still available to policies as websock.context.
		Message m = new Message(id, this);
		
		int rc = 1;
	    
		try {
			m.addMessageListener(TrafficMonitorMessageListener.instance());
			
			VariantObject o = txn.getOPEvent();
			
			m.push(new HashMap<>());
			
			m.put("leg0", o);
			m.put("content.body", b);
			m.put("websock.fromclient", client);
			m.put("websock.origin", client ? "client" : "server");
			m.put("websock.context", context);		
			m.put("websock.upgrade", "false");
			
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			b.write(in, 0);
			
			Trace.debug("invoking policy for outgoing frame");
	    	rc = InvocationEngine.processMessage(new InvocationContext(this, lastChanceHandler, onOutgoingFrameCircuit), m);
	    	// Follows the same write-back rule as incoming frames: only a result of 2 re-frames
	    	// content.body onto os.
	    	if (rc == 2) {
	    		b = (Body) m.get("content.body");
	    		ByteArrayOutputStream out = new ByteArrayOutputStream();
	    		b.write(out, 0);
	    		WebsockOutputStream wso = new WebsockOutputStream(client, os);
	    		b.write(wso, 4);
	    		wso.close();
	    	}
		}
		finally {
			TrafficMonitorMessageListener.instance().logFinalPayload(m);
			m.complete();
		}

		return rc;
	}

	/** 
	 * Called when there is an upgrade request. This method should invoke
	 * the on_upgrade_policy to see if there is an interest in this upgrade
	 * request, and if so, to send back the response. If it does, it should
	 * return a CacheConnection to be used as the websocket endpoint. Else
	 * it should return null, and when doing so ensuring that a response has
	 * actually been written. Any error is logged and null is returned.
	 */
	public CachedConnection onUpgrade(CorrelationID id, Map<String, Object> context, ServerTransaction tx, HTTPProtocol protocol) throws IOException {
		
		// Every Throwable, including HTTP401Exception, is logged and turned into a null result, so
		// no exception escapes the upgrade path.
		try {
			return onUpgrade_(id, context, tx, protocol);
		}
		catch(Throwable t) {
			Trace.error("error processing websock upgrade", t);
		}
		return null;
	}
	
	private CachedConnection onUpgrade_(CorrelationID id, Map<String, Object> context, ServerTransaction tx, HTTPProtocol protocol) throws IOException, HTTP401Exception {

		// The Upgrade and Connection headers are added to the request headers before the circuit
		// runs, so policies see them. The request's Host header supplies http.destination.host.
		HTTPMessage m = new HTTPMessage(null, protocol, tx, id, this, context);
		m.httpHeaders.addHeader("Upgrade", "websocket");
		m.httpHeaders.addHeader("Connection", "upgrade, keep-alive");
		try {
			m.put ("http.destination.protocol", "ws");
			m.put ("http.destination.host", m.httpHeaders.get ("Host"));
			m.push(new HashMap<>());
			m.put("websock.origin", "client");
			m.put("websock.context", context);		
			m.put("websock.upgrade", "true");
			InvocationEngine.processMessage(new InvocationContext(this, lastChanceHandler, onUpgradeCircuit), m);
			// A transaction that is no longer writable ends the upgrade here with null, before any
			// response fields are read.
			if ( !tx.isWritable() )
				return null;

	        Integer responseCode = (Integer)m.get("http.response.status");
	        Body responseBody = (Body)m.get("content.body");
	        String responseText = (String)m.get("http.response.info");
	        HeaderSet httpHeaders = (HeaderSet) m.get("http.headers");
	        // Flags start at 4 and become 12 when dwe.pushresponse is present; in that case the
	        // service is also marked inactive.
	        int flags = 4;
			if ( m.get("dwe.pushresponse") != null)
			{
	    		flags |= 8;
				Service.getInstance().inactive();
			}
		
			Trace.debug("Processed on_upgrade: response code: " + responseCode);
			Util.removeContentTransferEncoding(responseBody);
	        // These headers are removed from the header set before it is sent back as the response
	        // headers.
	        httpHeaders.remove("X-CorrelationID");
	        httpHeaders.remove("Origin");
	        httpHeaders.remove("Access-Control-Request-Method");
	        httpHeaders.remove("Access-Control-Request-Headers");
			// Without a status code no response is written, yet the message connection is still
			// returned. If the circuit set no reason text, a fixed default text is sent.
			if ( responseCode != null )
				tx.sendResponse(responseCode, responseText == null ? "Hogi, hogi, hogi" : responseText, httpHeaders, responseBody, flags);		
		
			// Returns the connection that ConnectionProcessor finds on the message after the
			// circuit has run.
			return ConnectionProcessor.getMessageConnection(m);
		}
		finally
		{
			// Runs on every exit, including the early null return, so the payload is always logged
			// and the message completed.
			TrafficMonitorMessageListener.instance().logFinalPayload(m);
			m.complete();
		}
	}
}
