/*
 * Hooks message and circuit events to record operation fields and log payloads. When a message
 * completes, its leg0 object, if present, gets the SOAP method, service name, subject id and final
 * status stored into the matching OPEventType fields, and then circuit paths are logged. Any
 * exception in that step is traced, not thrown. Before a circuit runs, the payload is logged with
 * marker 1 while the tracker's first path is empty. The final payload is logged with marker 2
 * against the last call record.
 */
package com.fenlefen.dwe;

import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.config.Circuit;
import com.fenlefen.runtime.interfaces.TrafficMonitorListener;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.VariantObject;

public class TrafficMonitorMessageListener extends MessageListenerAdapter implements TrafficMonitorListener
{

	public void onMessageCompletion(Message m)
	{
		try
		{
			// A message without a leg0 object gets no operation fields and no path logging.
			VariantObject obj = (VariantObject)m.get("leg0");
			if (obj != null)
			{
				m.storeOpsField(obj, "soap.request.method", OPEventType.instance().operation);
				m.storeOpsField(obj, "service.name", OPEventType.instance().serviceName);
				m.storeOpsField(obj, "authentication.subject.id", OPEventType.instance().subject);
				m.storeOpsField(obj, "final.status", OPEventType.instance().finalStatus);
				CircuitPath.logPaths(m);
			}
		}
		catch (Exception e)
		{
			Trace.error("error populating event record",e);
		}
	}
	/**
	 * A single shared listener, created when the class loads and handed out by instance().
	 */
	private static final TrafficMonitorMessageListener theInstance = new TrafficMonitorMessageListener();

	public static TrafficMonitorMessageListener instance(){ return theInstance; }
		
	
	@Override
	public void preCircuitInvocation(Circuit c, Message m, Object context) 
	{
		CircuitTracker ct = Service.getInstance().getCircuitTracker(m);
		// Unlike logFinalPayload, this method does not check ct for null before reading its first
		// path.
		if (ct.first.path.size() == 0)
		{
			m.logPayload(c, 1, null);
		}
	}

	@Override
	public void logFinalPayload(Message message) 
	{
		CircuitTracker ct = Service.getInstance().getCircuitTracker(message);
		// A message that no circuit ran on (a request refused before its policy) has no record
		// to log against.
		if (ct != null && ct.getLastCallRecord() != null)
		{
			// The last call record becomes the current one before logging, so anything that reads
			// currCR afterwards sees the same record.
			ct.currCR = ct.getLastCallRecord();
			message.logPayload(ct.currCR.ci, 2, null);
		}
	}


}
