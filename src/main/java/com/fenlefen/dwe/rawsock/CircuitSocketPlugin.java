package com.fenlefen.dwe.rawsock;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.HeaderSet;

import java.io.IOException;

/**
 * Raw socket listener that runs its circuit on each accepted connection: what the peer sends is
 * the message body, and the body the circuit leaves is written back when the circuit passes.
 */
public class CircuitSocketPlugin extends RawPlugin {

    public void doCall(ConnectionDescriptor cd) throws IOException {
        Disposer.pushForThread();
        Message m = new Message(null, this);
        try {
            m.put("content.body", Body.create(new HeaderSet(), Body.CT_APP_OCTET_STREAM,
                    new InputStreamContentSource(cd.getInputStream())));
            m.put("message.protocol.type", "raw");
            if (topCircuit != null
                    && InvocationEngine.processMessage(new InvocationContext(this, null, topCircuit), m) == 2) {
                Body reply = (Body) m.get("content.body");
                if (reply != null)
                    reply.write(cd.getOutputStream(), 0);
            }
            cd.getOutputStream().flush();
        } finally {
            m.complete();
            Disposer.popForThread().disposeAll();
        }
    }
}
