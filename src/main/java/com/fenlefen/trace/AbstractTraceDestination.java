package com.fenlefen.trace;

/**
 * A place that receives trace records besides the trace file and the console. A destination
 * receives records once it is added with {@link Trace#addDestination} until {@link #stop()}.
 */
public abstract class AbstractTraceDestination
{
    /**
     * Receives one trace record.
     * @param traceLevel the level the record was traced at
     * @param date the time of the record in milliseconds
     * @param message the traced text
     */
    public abstract void write(int traceLevel, long date, String message);

    /**
     * Stops this destination from receiving further records.
     */
    public void stop()
    {
        Trace.removeDestination(this);
    }
}
