package com.fenlefen.circuit.faulthandlers;

import com.fenlefen.circuit.MessageProcessor;

/**
 * Base of the processors that serve as fault handlers of circuits.
 */
public abstract class AbstractFaultProcessor extends MessageProcessor {
}
