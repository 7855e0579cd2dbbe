package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;

/**
 * What the engine runs a message through: the circuits handed out by getNext, the object on
 * whose behalf they run, and the last-chance handler that runs when a circuit aborts without a
 * fault handler of its own.
 */
public class InvocationContext {

    private Object context;
    private final MessageProcessor lastChanceHandler;
    private final Circuit circuit;
    private boolean handedOut;

    /**
     * A context whose circuits come from an overriding getNext.
     */
    public InvocationContext(Object context, MessageProcessor lastChanceHandler) {
        this(context, lastChanceHandler, null);
    }

    /**
     * A context that runs the one circuit given.
     */
    public InvocationContext(Object context, MessageProcessor lastChanceHandler, Circuit circuit) {
        this.context = context;
        this.lastChanceHandler = lastChanceHandler;
        this.circuit = circuit;
    }

    /**
     * The next circuit to run, or null when there is none: here the circuit given, once.
     */
    public Circuit getNext(Message m) {
        if (handedOut)
            return null;
        handedOut = true;
        return circuit;
    }

    /**
     * Called before each circuit runs. Does nothing here.
     */
    public void preCircuitCall(Circuit c, Message m) {
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public MessageProcessor getLastChanceHandler() {
        return lastChanceHandler;
    }
}
