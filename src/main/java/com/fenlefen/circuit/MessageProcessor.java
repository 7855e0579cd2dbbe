package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

/**
 * Runs one filter on a message. invoke returns true when the filter passes and false when it
 * fails; it throws CircuitAbortException to abort the circuit.
 */
public abstract class MessageProcessor extends FilterContainerImpl {

    /**
     * Called once the processor is placed in a circuit, with the filter's entity, so the
     * processor can read its settings. Does nothing here.
     */
    public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
    }

    /**
     * Called when the circuit holding the processor is dropped. Does nothing here.
     */
    public void filterDetached() {
    }

    public abstract boolean invoke(Circuit c, Message m) throws CircuitAbortException;
}
