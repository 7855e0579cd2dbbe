/*
 * Message processor that always returns true, which ApiShuntFilter uses as the end of a success
 * shunt such as optionsRequest.
 */
package com.fenlefen.coreapireg.runtime.broker;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;

public class DummySuccessProcessor extends MessageProcessor {

    public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
        return true;
    }

}
