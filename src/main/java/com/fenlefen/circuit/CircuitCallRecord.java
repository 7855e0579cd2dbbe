package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;

import java.util.ArrayList;
import java.util.List;

/**
 * One circuit run of a message: the filters it ran, in order.
 */
public class CircuitCallRecord {

    public final Circuit ci;
    /** The object on whose behalf the circuit ran. */
    public final Object referenceContext;
    public final List<FilterInvocation> path = new ArrayList<FilterInvocation>();
    /** Milliseconds the whole circuit ran. */
    public long totalExecutionTime;
    /** The next top-level circuit run of the same message. */
    public CircuitCallRecord next;

    final long started = System.currentTimeMillis();
    /** Circuits called by the filter now running, handed to its FilterInvocation. */
    List<CircuitCallRecord> pendingSubPath = new ArrayList<CircuitCallRecord>();

    CircuitCallRecord(Circuit ci, Object referenceContext) {
        this.ci = ci;
        this.referenceContext = referenceContext;
    }
}
