package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.trace.Trace;

/**
 * Runs messages through circuits.
 */
public class InvocationEngine {

    private static final int NOT_RUN = 0;
    private static final int ABORTED = 1;
    private static final int PASSED = 2;
    private static final int FAILED = 3;

    private InvocationEngine() {
    }

    /**
     * Runs the message through each circuit the context hands out, while they pass.
     *
     * @return 2 when every circuit passed; 3 when one failed, after its fault handler ran; 1
     *         when one aborted, after its fault handler, or else the context's last-chance
     *         handler, ran; 0 when the context gave no circuit
     */
    public static int processMessage(InvocationContext ic, Message m) {
        int status = NOT_RUN;
        for (Circuit c = ic.getNext(m); c != null; c = ic.getNext(m)) {
            if (status == NOT_RUN) {
                for (MessageListenerAdapter l : m.getListeners())
                    l.preCircuitProcessing(c, m, ic.getContext());
            }
            try {
                ic.preCircuitCall(c, m);
                if (!invokeCircuit(c, m, ic.getContext())) {
                    Trace.debug("circuit '" + c.getName() + "' failed");
                    runFaultHandler(faultHandlerOf(c), c, m);
                    return FAILED;
                }
                status = PASSED;
            } catch (CircuitAbortException | RuntimeException e) {
                Trace.error("circuit '" + c.getName() + "' aborted", e);
                m.put("circuit.exception", (e instanceof CircuitAbortException) ? e : new CircuitAbortException(e));
                MessageProcessor fh = faultHandlerOf(c);
                runFaultHandler((fh != null) ? fh : ic.getLastChanceHandler(), c, m);
                return ABORTED;
            }
        }
        return status;
    }

    /**
     * Runs one circuit on the message, telling the message's listeners before and after.
     *
     * @param context the object on whose behalf the circuit runs
     * @return the circuit's result
     */
    public static boolean invokeCircuit(Circuit c, Message m, Object context) throws CircuitAbortException {
        if (!(c instanceof com.fenlefen.circuit.Circuit))
            throw new CircuitAbortException("circuit '" + c.getName() + "' cannot be run");
        for (MessageListenerAdapter l : m.getListeners())
            l.preCircuitInvocation(c, m, context);
        boolean result = false;
        try {
            result = ((com.fenlefen.circuit.Circuit) c).run(m, context);
            return result;
        } finally {
            for (MessageListenerAdapter l : m.getListeners())
                l.postCircuitInvocation(c, m, context, result);
        }
    }

    static void filterDone(Circuit c, Message m, MessageProcessor p, int status, long started) {
        if (Trace.isDebugEnabled())
            Trace.debug("circuit '" + c.getName() + "' filter '" + (p.getFilter() != null ? p.getFilter().getName() : p.getClass().getName()) + "': "
                    + (status == FilterInvocation.PASS ? "passed" : status == FilterInvocation.FAIL ? "failed" : "aborted"));
        for (MessageListenerAdapter l : m.getListeners())
            l.postFilterInvocation(c, m, p, status, started);
    }

    private static MessageProcessor faultHandlerOf(Circuit c) {
        return (c instanceof com.fenlefen.circuit.Circuit) ? ((com.fenlefen.circuit.Circuit) c).getFaultHandler() : null;
    }

    private static void runFaultHandler(MessageProcessor fh, Circuit c, Message m) {
        if (fh == null)
            return;
        try {
            fh.invoke(c, m);
        } catch (CircuitAbortException | RuntimeException e) {
            Trace.error("fault handler of circuit '" + c.getName() + "' failed", e);
        }
    }
}
