/*
 * Provides a shared message listener that records the traffic monitor fields once a message
 * finishes processing. On completion it copies the operation, service name, subject and final
 * status from the `leg0` value into the message's operations record, then logs the circuit paths.
 * It also logs the payload once before the first filter runs and again, through `logFinalPayload`,
 * at the last call record.
 */
package com.fenlefen.dwe;

import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.config.Circuit;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.VariantObject;

public class TrafficMonitorMessageListener extends MessageListenerAdapter {

    public TrafficMonitorMessageListener() {
    }

	public void onMessageCompletion(Message m) {
		try {
			VariantObject obj = (VariantObject)m.get("leg0");
			// Without a `leg0` value nothing is recorded. Errors are logged and never escape to
			// the caller.
			if (obj != null) {
				
				m.storeOpsField(obj, "soap.request.method", OPEventType.instance().operation);
				m.storeOpsField(obj, "service.name", OPEventType.instance().serviceName);
				m.storeOpsField(obj, "authentication.subject.id", OPEventType.instance().subject);
				m.storeOpsField(obj, "final.status", OPEventType.instance().finalStatus);
				CircuitPath.logPaths(m);
			}
		} catch (Exception e) {
			Trace.error("error populating event record", e);
		}
	}
	
	
	/**
	 * All callers share this single instance through `instance()`.
	 */
	private static final TrafficMonitorMessageListener theInstance = new TrafficMonitorMessageListener();
	public static TrafficMonitorMessageListener instance() {
		return theInstance;
	}

    public void preCircuitInvocation(Circuit c, Message m, Object context) {
        // log the payload on the start of the flow. e.g when we're about to call
        // the first filter in the set.
        CircuitTracker ct = Service.getInstance().getCircuitTracker(m);
        // An empty first path means no filter has run yet, so the payload is logged only at the
        // very start of the flow.
        if ( ct.first.path.size() == 0) {
            m.logPayload(c, 1, null);
        }
    }
    
    public void logFinalPayload(Message message) {
        CircuitTracker ct = Service.getInstance().getCircuitTracker(message);
        if (ct != null) {
            // Stores the last call record as the current one, and its circuit is used for the
            // final payload log. Messages without a tracker are skipped.
            ct.currCR = ct.getLastCallRecord();
            message.logPayload(ct.currCR.ci, 2, null);           
        }
    }
}
