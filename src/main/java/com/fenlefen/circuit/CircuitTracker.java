package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * Records the circuit path of one message: the top-level circuit runs as a list from first,
 * each with its filters, and circuits called by a filter under that filter.
 */
public class CircuitTracker extends MessageListenerAdapter {

    public CircuitCallRecord first;
    /** The record a caller is working on; set by callers. */
    public CircuitCallRecord currCR;

    private CircuitCallRecord last;
    private final Deque<CircuitCallRecord> running = new ArrayDeque<CircuitCallRecord>();

    public synchronized CircuitCallRecord getLastCallRecord() {
        return last;
    }

    @Override
    public synchronized void preCircuitInvocation(Circuit c, Message m, Object context) {
        CircuitCallRecord cr = new CircuitCallRecord(c, context);
        CircuitCallRecord caller = running.peek();
        if (caller != null) {
            caller.pendingSubPath.add(cr);
        } else if (first == null) {
            first = last = cr;
        } else {
            last.next = cr;
            last = cr;
        }
        running.push(cr);
    }

    @Override
    public synchronized void postFilterInvocation(Circuit c, Message m, MessageProcessor p, int status, long started) {
        CircuitCallRecord cr = running.peek();
        if (cr == null)
            return;
        FilterInvocation fi = new FilterInvocation(p, status, started, System.currentTimeMillis());
        fi.subPath.addAll(cr.pendingSubPath);
        cr.pendingSubPath = new ArrayList<CircuitCallRecord>();
        cr.path.add(fi);
    }

    @Override
    public synchronized void postCircuitInvocation(Circuit c, Message m, Object context, boolean result) {
        CircuitCallRecord cr = running.poll();
        if (cr != null)
            cr.totalExecutionTime = System.currentTimeMillis() - cr.started;
    }
}
