package com.fenlefen.circuit;

import com.fenlefen.es.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter that runs a chain of circuits in order, while they pass.
 */
public class CircuitChainFilter extends Filter {

    /** Reads a CircuitReference entity: circuitPK, enabled, label. */
    public static final CircuitReferenceFactory DEFAULT_CR_FACTORY = new CircuitReferenceFactory();

    List<CircuitReference> refs = new ArrayList<CircuitReference>();

    public static class CircuitReferenceFactory {
        public CircuitReference createCircuitReference(Entity e) {
            CircuitReference cr = new CircuitReference(e.getReferenceValue("circuitPK"));
            cr.label = e.getStringValue("label");
            cr.setEnabled(e.getBooleanValue("enabled"));
            return cr;
        }
    }

    public void setRefs(List<CircuitReference> refs) {
        this.refs = refs;
    }

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() {
        return SyntheticCircuitChainProcessor.class;
    }
}
