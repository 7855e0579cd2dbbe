package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;

/**
 * Listener of one message's life: the engine calls it before the message is processed, before
 * each circuit runs on it, after each filter, and when the message completes. Every method does
 * nothing here.
 */
public abstract class MessageListenerAdapter {

    /**
     * Called once when the engine starts processing the message.
     */
    public void preCircuitProcessing(Circuit c, Message m, Object context) {
    }

    /**
     * Called before each circuit, including circuits called from other circuits.
     */
    public void preCircuitInvocation(Circuit c, Message m, Object context) {
    }

    /**
     * Called after each circuit, with its result.
     */
    public void postCircuitInvocation(Circuit c, Message m, Object context, boolean result) {
    }

    /**
     * Called after each filter of a circuit, with its status (FilterInvocation.PASS, FAIL or
     * ERROR) and the time it started.
     */
    public void postFilterInvocation(Circuit c, Message m, MessageProcessor p, int status, long started) {
    }

    /**
     * Called once when the message completes.
     */
    public void onMessageCompletion(Message m) {
    }
}
