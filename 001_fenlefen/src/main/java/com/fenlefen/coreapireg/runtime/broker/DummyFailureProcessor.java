/*
 * Message processor that always returns false, which ApiShuntFilter uses as the end of every
 * failing shunt circuit.
 */
package com.fenlefen.coreapireg.runtime.broker;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;

public class DummyFailureProcessor extends MessageProcessor {

    public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
        return false;
    }

}
