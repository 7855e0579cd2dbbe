package com.fenlefen.runtime.interfaces;

import com.fenlefen.circuit.Message;
import com.fenlefen.statistics.IMessageMetrics;

/**
 * Told when the metrics of a message are complete.
 */
public interface MessageMetricsCompletionListener {
    void notifyMessageMetricsComplete(Message message, IMessageMetrics messageMetrics);
}
