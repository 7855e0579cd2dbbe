package com.fenlefen.circuit;

import com.fenlefen.es.ESPK;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A policy: filters joined by their success and failure paths, run from the start filter. The
 * circuit's result is the result of the last filter run. The fault handler, if any, runs when
 * the circuit fails or aborts.
 */
public class Circuit implements com.fenlefen.config.Circuit {

    private final String name;
    private final ESPK pk;
    private final Map<ESPK, FilterContainerImpl> containers = new LinkedHashMap<ESPK, FilterContainerImpl>();
    FilterContainerImpl start;
    private MessageProcessor faultHandler;

    public Circuit(String name, ESPK pk) {
        this.name = name;
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public ESPK getPK() {
        return pk;
    }

    /**
     * The circuit's filters by the key of their entity.
     */
    public Map<ESPK, FilterContainerImpl> getFilterContainersMap() {
        return Collections.unmodifiableMap(containers);
    }

    void addContainer(ESPK filterPK, FilterContainerImpl container) {
        containers.put(filterPK, container);
    }

    public MessageProcessor getFaultHandler() {
        return faultHandler;
    }

    public void setFaultHandler(MessageProcessor faultHandler) {
        this.faultHandler = faultHandler;
    }

    /**
     * Runs the filters from the start filter, following the success path after a filter passes
     * and the failure path after it fails, until a path ends.
     */
    boolean run(Message m, Object context) throws CircuitAbortException {
        boolean result = true;
        FilterContainerImpl node = start;
        while (node != null) {
            if (!(node instanceof MessageProcessor))
                throw new CircuitAbortException("filter " + name(node) + " of circuit " + name + " has no message processor");
            MessageProcessor p = (MessageProcessor) node;
            long started = System.currentTimeMillis();
            try {
                result = p.invoke(this, m);
            } catch (CircuitAbortException | RuntimeException e) {
                InvocationEngine.filterDone(this, m, p, FilterInvocation.ERROR, started);
                throw e;
            }
            InvocationEngine.filterDone(this, m, p, result ? FilterInvocation.PASS : FilterInvocation.FAIL, started);
            node = result ? node.successNode : node.failureNode;
        }
        return result;
    }

    private static String name(FilterContainerImpl node) {
        return node.getFilter() != null ? node.getFilter().getName() : node.getClass().getName();
    }

    public String toString() {
        return name;
    }
}
