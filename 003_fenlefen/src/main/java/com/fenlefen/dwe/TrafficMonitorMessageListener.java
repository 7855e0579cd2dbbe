/*
 * Message listener that, when a message completes, copies operation, service, subject and status
 * fields into the event record stored under leg0 and may write the circuit path to an event
 * stream. Without leg0, it hands the circuit path to a loopback message instead. It also logs
 * payloads before the first circuit invocation and at the last call record, and exposes one shared
 * instance.
 */
package com.fenlefen.dwe;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.VariantObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class TrafficMonitorMessageListener extends MessageListenerAdapter
{
  public void onMessageCompletion(Message m)
  {
    try
    {
      VariantObject obj = (VariantObject) m.get("leg0");
      if (obj != null) 
      {
        m.storeOpsField(obj, "soap.request.method", OPEventType.instance().operation);
        m.storeOpsField(obj, "service.name", OPEventType.instance().serviceName);
        m.storeOpsField(obj, "authentication.subject.id", OPEventType.instance().subject);
        m.storeOpsField(obj, "final.status", OPEventType.instance().finalStatus);
        // The path is written only when the correlation's settings ask for it; the finally closes
        // the writer so buffered output is flushed even if dumping fails.
        if (m.correlationId.getSettings().isRecordCircuitPath())
        {
          Writer output = new OutputStreamWriter(new BufferedOutputStream(new EventStream(m.correlationId, "circuitpath", -1)));
          try
          {
            CircuitPath.dumpPaths(output, m);
          }
          finally
          {
            output.close();
          }
        }
      }
      else if (m.containsKey("dwe.protocol.loopback.message"))
      {
        Message loopbackMessage = (Message)m.get("dwe.protocol.loopback.message");
        if (null != loopbackMessage)
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          Writer output = new OutputStreamWriter(baos);
          CircuitPath.dumpPaths(output, m);
          output.close();
          String circuitPath = baos.toString();
          // Only a bracketed dump is passed on: for "[a,b]" the loopback message receives "a,b",
          // while any other shape leaves it unset.
          if (circuitPath.startsWith("[") && circuitPath.endsWith("]"))
          {
            // remove the leading and trailing [ and ]
            circuitPath = circuitPath.substring(1,circuitPath.length() - 1);
            loopbackMessage.put("dwe.protocol.loopback.circuitpath", circuitPath);
          }
        }
      }
    }
    catch (Exception e)
    {
      Trace.error("error populating event record", e);
    }
  }

  private static final TrafficMonitorMessageListener theInstance = new TrafficMonitorMessageListener();

  public static TrafficMonitorMessageListener instance()
  {
    return theInstance;
  }

  public void preCircuitInvocation(Circuit c, Message m, Object context)
  {
    CircuitTracker ct = Service.getInstance().getCircuitTracker(m);
    // An empty path on the tracker's first record means no circuit has been entered yet, so this
    // is the initial payload log.
    if (ct.first.path.size() == 0)
    {
      m.logPayload(c, 1, null);
    }
  }

  public void logFinalPayload(Message message)
  {
    CircuitTracker ct = Service.getInstance().getCircuitTracker(message);
    ct.currCR = ct.getLastCallRecord();
    message.logPayload(ct.currCR.ci, 2, null);
  }
}
