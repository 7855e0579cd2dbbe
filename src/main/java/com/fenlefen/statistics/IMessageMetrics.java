package com.fenlefen.statistics;

import com.fenlefen.circuit.Message;

import java.util.List;
import java.util.Map;

/**
 * The per-message metrics that completion listeners publish.
 */
public interface IMessageMetrics {

    ResponseStatusRecord getClientResponse();

    List<ServiceCallSubEvent> getServiceCallSubEvents();

    /** Service name to the client that called it. */
    Map<String, String> getServiceSubjects();

    /** Service name to the result status of its service context. */
    Map<String, Integer> getSvcCxtResults();

    String getInboundProtocolType(Message m);

    static String mapStatusResult(int status) {
        return MessageMetrics.mapStatusResult(status);
    }

    static String mapStatusResultForEventLog(int status) {
        return MessageMetrics.mapStatusResultForEventLog(status);
    }
}
