package com.fenlefen.statistics;

/**
 * A transport transaction whose byte counts and times are recorded with an outbound call.
 */
public interface IMetricsTransaction {

    long getBytesSent();

    long getBytesReceived();

    /**
     * The time, in milliseconds, of the transaction's step at the index; 0 if not reached.
     */
    long getTime(int index);
}
