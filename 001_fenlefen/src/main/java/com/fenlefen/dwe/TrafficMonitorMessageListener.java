/*
 * Message listener, shared through one eagerly built instance, that fills traffic-monitor records.
 * On completion it copies four fields from the message's "leg0" object into the OPEventType slots.
 * When the correlation settings ask for it, it also writes the circuit path to a "circuitpath"
 * event stream, and any failure there is only logged. The other two hooks log the message payload,
 * tagged 1 before the first circuit path entry and 2 against the last call record.
 */
package com.fenlefen.dwe;

import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.config.Circuit;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.VariantObject;

import java.io.BufferedOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class TrafficMonitorMessageListener extends MessageListenerAdapter {
    public TrafficMonitorMessageListener() {
    }

    public void onMessageCompletion(Message m) {
        try {
            VariantObject obj = (VariantObject)m.get("leg0");
            if(obj != null) {
                m.storeOpsField(obj, "soap.request.method", OPEventType.instance().operation);
                m.storeOpsField(obj, "service.name", OPEventType.instance().serviceName);
                m.storeOpsField(obj, "authentication.subject.id", OPEventType.instance().subject);
                m.storeOpsField(obj, "final.status", OPEventType.instance().finalStatus);
                if(m.correlationId.getSettings().isRecordCircuitPath()) {
                    Writer output = new OutputStreamWriter(new BufferedOutputStream(new EventStream(m.correlationId, "circuitpath", null)));
                    CircuitPath.dumpPaths(output, m);
                    // Closing flushes the buffered writer; without it the path text would stay in
                    // the buffer.
                    output.close();
                }
            }
        } catch(Exception ex) {
           Trace.error("error populating event record", ex);
        }
    }

    public void preCircuitInvocation(Circuit circuit, Message m, Object obj) {
       CircuitTracker ct = Service.getInstance().getCircuitTracker(m);
       if(ct.first.path.size() == 0)
          m.logPayload(circuit, 1, null);
    }

    public void logFinalPayload(Message message) {
        CircuitTracker ct = Service.getInstance().getCircuitTracker(message);
        if(ct != null) {
            // currCR is set before logging, so afterwards the tracker also points at the last call
            // record.
            ct.currCR = ct.getLastCallRecord();
            message.logPayload(ct.currCR.ci, 2, null);
        }
    }

    public static TrafficMonitorMessageListener instance() {
       return theInstance;
    }

    private static final TrafficMonitorMessageListener theInstance = new TrafficMonitorMessageListener();

}
