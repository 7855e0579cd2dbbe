/*
 * Runs configured policy circuits over a websocket connection's life: the upgrade request, each
 * frame in either direction, and the close. configure reads the frame content type and which
 * circuits to evaluate. onUpgrade builds an HTTP message from the server transaction, runs the
 * upgrade circuit, sends its response and returns a peer connection only on status 101. Each frame
 * goes through onFrame, which wraps the payload in a message, runs a circuit, records
 * traffic-monitor data and writes the possibly changed body to the output stream. When a close
 * circuit is set, the upgrade message is kept in processingMessages under its correlation id until
 * onClose runs that circuit and completes it.
 */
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
    /**
     * Content type given to every frame body; it is parsed in configure, so frames rely on
     * configure having run first.
     */
    private ContentType contentType;
    /**
     * Each circuit stays null unless its evaluate flag is true in configure.
     */
    private Circuit onUpgradeCircuit;
    private Circuit onCloseCircuit;
    private Circuit onIncomingFrameCircuit;
    private Circuit onOutgoingFrameCircuit;

    public WebsocketPlugin() { Trace.debug("created websock plugin"); }

    private boolean enableAccessLogging = false;

    /**
     * Fault processor passed with every circuit invocation; created as the last step of configure.
     */
    private GenericFaultProcessor lastChanceHandler;
    
    /**
     * Upgrade messages waiting for the close circuit, keyed by correlation id; onUpgrade_ adds
     * them and onClose_ removes them, through a concurrent map.
     */
    private final Map<CorrelationID, Message> processingMessages = new ConcurrentHashMap<CorrelationID, Message>();

    @Override
    public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
        super.configure(pack, obj);

        try {
            contentType = (ContentType) ContentType.parser.parse(obj.getStringValue("contentType"));

            if (obj.getBooleanValue("evaluate_on_upgrade"))
                onUpgradeCircuit = pack.getCircuit(obj.getReferenceValue("on_upgrade_policy"));

            if (obj.getBooleanValue("evaluate_incoming"))
                onIncomingFrameCircuit = pack.getCircuit(obj.getReferenceValue("incomingPolicy"));

            if (obj.getBooleanValue("evaluate_outgoing"))
                onOutgoingFrameCircuit = pack.getCircuit(obj.getReferenceValue("outgoingPolicy"));


            if (obj.containsKey("enableAccessLogging"))
                enableAccessLogging = obj.getBooleanValue("enableAccessLogging");

            // Unlike the other flags, evaluate_on_close is checked for presence first; without it
            // onCloseCircuit stays null and upgrade messages are completed at once.
            if (obj.containsKey("evaluate_on_close")
                && obj.getBooleanValue ("evaluate_on_close"))
                onCloseCircuit = pack.getCircuit(obj.getReferenceValue("on_close_policy"));

            lastChanceHandler = new GenericFaultProcessor ();
        } catch (Exception e) {
            throw new EntityStoreException("config error", e);
        }
    }

    /**
     * Runs one frame through the circuit for its direction and returns the invocation result. Only
     * a result of 2 writes the circuit's body out through a WebsockOutputStream built with the
     * frame's opcode. Failure and exception paths write nothing but still close the output stream,
     * and an exception is rethrown after the stats update.
     */
    private int onFrame (ContentSource cs, OutputStream os,
                         boolean client, Map<String, Object> context,
                         WebsocketTransaction txn)
        throws IOException {
        // The frame body has no headers; its type is the configured contentType.
        Body originalBody = Body.create(null, contentType, cs);
        Body policyBody = null;
        WebsocketTrafficMonitor tmInstance = new WebsocketTrafficMonitor (txn, client);
        // The message takes the traffic monitor's fresh correlation id, so each frame is tracked
        // apart from the upgrade message.
        Message m = new Message (tmInstance.corId, this, null);
        WebsockOutputStream wso = null;

        // 2 is the policy success result
        int rc = 2;
        try {

            m.put ("content.body", originalBody);

            // beforePolicy reads content.body, so it must run while that still holds the original
            // frame, before the circuit can replace it.
            tmInstance.beforePolicy(m);
            m.addMessageListener(TrafficMonitorMessageListener.instance());

            m.push(new HashMap<String, Object> ());
            m.put ("websock.fromclient", client);
            m.put ("websock.origin", client ? "client" : "server");
            m.put ("websock.context", context);
            m.put ("websock.upgrade", "false");

            if (client) {
                Trace.debug ("invoking policy for outgoing  frame");
            } else {
                Trace.debug ("invoking policy for incomming frame");
            }
            
            // client true selects the incoming-frame circuit and false the outgoing one; either is
            // null when its direction was not enabled in configure.
            rc = InvocationEngine.processMessage (new InvocationContext (this, lastChanceHandler,
                                                                         client ?
                                                                         onIncomingFrameCircuit :
                                                                         onOutgoingFrameCircuit), m);
            if (rc == 2) {
                // The body is read again because the circuit may have replaced content.body; this
                // body, not the original, is what gets sent.
                policyBody = (Body) m.get ("content.body");
                tmInstance.afterPolicySuccess(m);

                int opcode = txn.getOpcode();
                wso = new WebsockOutputStream (client, os, opcode);
                policyBody.write (wso, 0);
                updateRTMStats("successes");
            }
            else {
            	tmInstance.afterPolicyFailed();
                updateRTMStats("failures");
            }
        } catch (Throwable t) {
        	tmInstance.afterPolicyException();
            updateRTMStats("exceptions");
            throw t;
        } finally {
        	// Cleanup order: close the monitor leg, log and complete the message, close the
        	// streams, dispose the policy body only when it does not equal the original, dispose
        	// the original, then mark the correlation inactive.
        	tmInstance.close(); // close traffic monitor instance
            TrafficMonitorMessageListener.instance().logFinalPayload(m);
            m.complete ();
            os.close ();
            if (wso != null) wso.close ();
            if (policyBody != null && !originalBody.equals (policyBody))
                policyBody.dispose();
            originalBody.dispose (); 
            
			tmInstance.inactive();
        }

        return rc;
    }

    /**
     * Increments a named system overview counter (successes, failures or exceptions); it does
     * nothing when realtime monitoring is off, and a metric error is only traced so frame handling
     * goes on.
     */
    void updateRTMStats(String statName){
        if(RealtimeMonitoring.isMonitoringEnabled()) {
            MetricGroup systemOverViewMG = RealtimeMonitoring.getSystemOverviewMetrics();
            try {
                systemOverViewMG.increment(statName);
            } catch (MetricException me) {
                Trace.error("Failed to update websocket realtime monitoring stats", me);
            }
        }
    }

    /**
     * Both frame entry points share onFrame; the direction comes from the client flag, not from
     * which method is called.
     */
    public int onIncomingFrame (ContentSource cs, OutputStream os,
                                boolean client, Map<String, Object> context,
                                WebsocketTransaction txn)
        throws IOException {
        // Disposables registered during the frame collect in a per-thread Disposer, and all are
        // disposed afterwards even when onFrame throws.
        Disposer.pushForThread ();
        try {
            Trace.debug("invoking policy for incoming frame");
            return onFrame (cs, os, client, context, txn);
        } finally {
            Disposer.popForThread().disposeAll ();
        }
    }

    public int onOutgoingFrame (ContentSource cs, OutputStream os,
                          boolean client, Map<String, Object> context,
                          WebsocketTransaction txn)
        throws IOException {
        Disposer.pushForThread ();
        try {
            Trace.debug("invoking policy for outgoing frame");
            return onFrame (cs, os, client, context, txn);
        } finally {
            Disposer.popForThread().disposeAll ();
        }
    }

    /**
     * Never throws to its caller: any error from the upgrade is traced and null returned, the same
     * result as a non-101 response.
     */
    public WSRemotePeer onUpgrade (CorrelationID id,
                                   Map<String, Object> context,
                                   ServerTransaction tx,
                                   HTTPProtocol protocol)
        throws IOException {
        try {
            return onUpgrade_ (id, context, tx, protocol);
        } catch (Throwable t) {
            Trace.error ("error processing websock upgrade", t);
            return null;
        }
    }

    private WSRemotePeer onUpgrade_ (CorrelationID id,
                                     Map<String, Object> context,
                                     ServerTransaction tx,
                                     HTTPProtocol protocol)
        throws IOException, HTTP401Exception {

        Map<String, Object> accessLogMsgAtts = null;
        Integer responseCode = null;

        // The upgrade message has no request body; the Upgrade and Connection headers are added to
        // its headers before the circuit runs.
        HTTPMessage m = new HTTPMessage (null/*requestBody*/,
                                         protocol,
                                         tx,
                                         id,
                                         this, context);
        m.httpHeaders.addHeader("Upgrade", "websocket");
        m.httpHeaders.addHeader("Connection", "upgrade, keep-alive");
        try {
            m.put("http.destination.protocol", "ws");
            // The destination host is taken from the request's Host header.
            m.put("http.destination.host", m.httpHeaders.get("Host"));

            m.push(new HashMap<String, Object> ());
            m.addMessageListener(TrafficMonitorMessageListener.instance());
            m.put ("websock.origin", "client");
            m.put ("websock.context", context);
            m.put ("websock.upgrade", "true");
            m.put ("leg0", tx.getOPEvent());
            
            // Access-log attributes are captured before the circuit runs; the response body and
            // status are added later, and the entry is logged in finally.
            if (enableAccessLogging && AccessLogger2.getInstance() != null) {
                accessLogMsgAtts = AccessLogger2.getInstance().getInitialMsgAtts(m);
            }

            InvocationEngine.processMessage (new InvocationContext (this,
                                                                    lastChanceHandler,
                                                                    onUpgradeCircuit), m);

            if (accessLogMsgAtts != null)
                accessLogMsgAtts.put ("content.body", m.get ("content.body"));

            // The response is read from the message and sent only while the transaction is
            // writable; otherwise null is returned and responseCode stays null, which the access
            // log records as 500.
            if (tx.isWritable()) {
                responseCode = (Integer) m.get("http.response.status");
                Body responseBody = (Body) m.get("content.body");
                String responseText = (String) m.get("http.response.info");
                HeaderSet httpHeaders = (HeaderSet) m.get("http.headers");

                // Flags start at 4; a dwe.pushresponse value adds 8 and also marks the service
                // inactive.
                int flags = 4;

                if (m.get("dwe.pushresponse") != null) {
                    flags |= 8;
                    Service.getInstance().inactive();
                }

                Trace.debug ("Processed on_upgrade: response code: " +	responseCode);
                Util.removeContentTransferEncoding(responseBody);
                httpHeaders.remove("X-CorrelationID");
                httpHeaders.remove("Origin");
                httpHeaders.remove("Access-Control-Request-Method");
                httpHeaders.remove("Access-Control-Request-Headers");
                // With no status set nothing is sent; responseText falls back to a fixed string
                // when the circuit set none.
                if (responseCode != null) {
                    tx.sendResponse(responseCode.intValue(),
                                    responseText == null ? "Hogi, hogi, hogi" : responseText,
                                    httpHeaders, responseBody, flags);
                }

                // Example: status 101 returns the message's connection as the peer; 200 or 401
                // sends the response but returns null.
                return responseCode != null && responseCode.intValue() == 101 ?
                    ConnectionProcessor.getMessageConnection(m) : null;
            }

            return null;
        } finally {
            if (accessLogMsgAtts != null) {
                accessLogMsgAtts.put("http.response.status", responseCode != null ? responseCode.intValue() : 500);
                AccessLogger2.getInstance().log(accessLogMsgAtts);
            }
			// Unless a close circuit exists the message is completed here; with one it is stored
			// for onClose_ even when the upgrade failed or returned no peer.
			if( onCloseCircuit != null) {
				if( Trace.isDebugEnabled() ) {
					Trace.debug("Storing message for 'onClose' execution: "+id);
				}
				processingMessages.put(id, m);
			}
			else {
				if( Trace.isDebugEnabled() ) {
					Trace.debug("Completing message: "+id);
				}
				TrafficMonitorMessageListener.instance().logFinalPayload(m);
	            m.complete();
			}
        }
    }

    /**
     * Returns the close circuit's result, or 1 when it throws or when no stored message exists for
     * the id.
     */
    public int onClose (CorrelationID id) {
        try {
            return onClose_ (id);
        } catch (Throwable t) {
            Trace.error ("error processing websock close", t);
            return 1;
        }
    }

    private int onClose_ (CorrelationID id) {
        // remove rather than get, so a second close for the same id finds nothing and returns 1.
        Message m = processingMessages.remove(id);
        if( m == null ) {
            Trace.error("Could not process Websocket onClose policy: message '"+id+"' not found");
            return 1;
        }
        try {
            // The stored upgrade message is reused, with websock.upgrade reset to false and
            // websock.close set.
            m.put("websock.upgrade", "false");
        	m.put("websock.close", "true");
        	
            return InvocationEngine.processMessage (new InvocationContext (this,
                                                                           lastChanceHandler,
                                                                           onCloseCircuit), m);
        }
        finally {
            // The message is completed whatever the close circuit returns or throws.
            if( Trace.isDebugEnabled() ) {
                Trace.debug("Closing & completing message: "+id);
            }
            TrafficMonitorMessageListener.instance().logFinalPayload(m);
            m.complete();
        }
    }

}
