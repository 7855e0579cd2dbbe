/*
 * Records the outcome and timing of one filter run, together with the circuits it called, as one
 * step of a traced circuit path.
 */
package com.fenlefen.circuit;

import java.util.ArrayList;
import java.util.List;

/**
 * One filter run of a recorded circuit path.
 */
public class FilterInvocation {

    /**
     * Circuit.run passes FAIL when the processor returned false, PASS when it returned true, and
     * ERROR when it threw.
     */
    static final int FAIL = 0;
    static final int PASS = 1;
    static final int ERROR = 2;

    public final MessageProcessor processor;
    private final int status;
    private final long startTimestamp;
    public final long completionTimestamp;
    /** Text the filter logged, if any. */
    public String logText;
    /** The circuits the filter called. */
    public final List<CircuitCallRecord> subPath = new ArrayList<CircuitCallRecord>();

    FilterInvocation(MessageProcessor processor, int status, long startTimestamp, long completionTimestamp) {
        this.processor = processor;
        this.status = status;
        this.startTimestamp = startTimestamp;
        this.completionTimestamp = completionTimestamp;
    }

    public String getStatus() {
        switch (status) {
            case PASS:
                return "Pass";
            case FAIL:
                return "Fail";
            // Any code other than 0 or 1 reads as Error.
            default:
                return "Error";
        }
    }

    /**
     * Milliseconds the filter ran.
     */
    public long getExecTime() {
        // Both timestamps come from System.currentTimeMillis; for example, a start of 1000 and a
        // completion of 1250 give 250.
        return completionTimestamp - startTimestamp;
    }
}
