package com.fenlefen.circuit.ws;

/**
 * The web service filter's settings as the configuration stores them: where the service URL comes
 * from (field findURL) and how a request is routed (field routingMode).
 */
public class WSFilter {
    public enum URLChoice { specified }

    public enum RoutingMode { delegate }
}
