package com.fenlefen.circuit;

import com.fenlefen.es.ESPK;

/**
 * A reference to a circuit that a circuit chain runs, with a label and whether it is enabled.
 */
public class CircuitReference {

    private final ESPK circuitPK;
    public String label;
    public boolean isEnabled = true;

    public CircuitReference(ESPK circuitPK) {
        this.circuitPK = circuitPK;
    }

    public ESPK getCircuitPK() {
        return circuitPK;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }
}
