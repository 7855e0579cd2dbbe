/*
 * Runs one of two configured circuits when told that an endpoint changed state. configure resolves
 * the up and down circuit references from the solution pack's cache. invoke builds a message
 * carrying host, port and state, then runs the circuit chosen by the state inside a per-thread
 * disposal scope.
 */
package com.fenlefen.dwe;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.system.Disposer;
import com.fenlefen.trace.Trace;

/**
 * runs a configured circuit when an endpoint goes up or down
 */
public class EndpointWatcher extends NativeModule {
    private Circuit upCircuit,downCircuit;

    public void invoke(boolean up,String host,String service) {
        // This push is paired with the pop in finally, so disposables registered during the
        // circuit run are released when the run ends.
        Disposer.pushForThread();
        Message m = new Message(null,this);
        m.put("endpoint.host", host);
        m.put("endpoint.port", service);
        // The state is stored as a Boolean, true meaning the endpoint is up.
        m.put("endpoint.state", up);
        Trace.info( "invoke circuit for endpoint event " + host + ":" + service + ":" + up );
        try {
            // Errors from the circuit are logged and not rethrown to the caller.
            InvocationEngine.processMessage(up ? upCircuit : downCircuit,m, null, this);
        } catch (Throwable t) {
            Trace.error( "error running endpoint watcher circuit",t);
        } finally {
            // The message is completed before the scope is disposed, even when processing failed.
            m.complete();
            Disposer.popForThread().disposeAll();
        }
    }

    public void configure(SolutionPack pack,Entity e) throws EntityStoreException {
        super.configure(pack,e);
        ESPK upKey  = e.getReferenceValue("up");
        ESPK downKey = e.getReferenceValue("down");
        // These lookups must have run before invoke, or the chosen circuit is unset.
        upCircuit   = pack.cache.getCircuit(upKey);
        downCircuit = pack.cache.getCircuit(downKey);
    }
}
