package com.fenlefen.circuit.log;

import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.mime.Body;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Records the payload of a message, as it stands at a stage of its processing, in the traffic
 * monitor's event log of the message's correlation id.
 */
public class LogMessagePayloadProcessor {

    /**
     * @param c     the circuit the message is at
     * @param stage the stage (1 request received, 2 response to send)
     * @param body  the payload to record; null records the message's content.body
     */
    public void logPayload(Message m, Circuit c, int stage, Body body) {
        if (body == null)
            body = (Body) m.get("content.body");
        if (body == null || m.correlationId == null)
            return;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            body.write(out, 0);
            byte[] bytes = out.toByteArray();
            m.correlationId.eventLog(null, "payload." + stage, bytes, 0, bytes.length);
        } catch (IOException e) {
            Trace.error("cannot record the payload of policy " + (c != null ? c.getName() : null), e);
        }
    }
}
