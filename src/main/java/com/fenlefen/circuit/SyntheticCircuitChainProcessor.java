package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the circuits of a CircuitChainFilter in order, while they pass: the enabled references
 * to a circuit, resolved when the processor is attached.
 */
public class SyntheticCircuitChainProcessor extends MessageProcessor {

    private final List<Circuit> circuits = new ArrayList<Circuit>();

    public void attach(ConfigContext ctx, CircuitChainFilter ccf) throws EntityStoreException {
        circuits.clear();
        for (CircuitReference ref : ccf.refs) {
            if (ref.isEnabled && ref.getCircuitPK() != null && !EntityStore.ES_NULL_PK.equals(ref.getCircuitPK()))
                circuits.add(ctx.getCircuit(ref.getCircuitPK()));
        }
    }

    /**
     * Runs the chain as the processing of a message.
     *
     * @return the status of InvocationEngine.processMessage
     */
    public int invoke(Message m, MessageProcessor lastChanceHandler, Object context) {
        final Iterator<Circuit> next = circuits.iterator();
        return InvocationEngine.processMessage(new InvocationContext(context, lastChanceHandler) {
            @Override
            public Circuit getNext(Message msg) {
                return next.hasNext() ? next.next() : null;
            }
        }, m);
    }

    /**
     * Runs the chain from within a circuit.
     */
    @Override
    public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
        for (Circuit each : circuits) {
            if (!InvocationEngine.invokeCircuit(each, m, this))
                return false;
        }
        return true;
    }
}
