package com.fenlefen.runtime.interfaces;

import com.fenlefen.circuit.Message;

/**
 * Records the traffic of messages for the traffic monitor.
 */
public interface TrafficMonitorListener {
    void logFinalPayload(Message message);
}
