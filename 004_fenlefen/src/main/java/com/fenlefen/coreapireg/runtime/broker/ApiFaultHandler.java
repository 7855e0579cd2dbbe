/*
 * Fault handler that copies its shunt reason's status code and description into the message's
 * response status and info, then returns true. It assumes its filter is an ApiShuntFailureFilter
 * and reads the package-private reason field directly.
 */
package com.fenlefen.coreapireg.runtime.broker;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;

public class ApiFaultHandler extends MessageProcessor {

    @Override
    public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
        ApiShunt reason = ((ApiShuntFailureFilter)getFilter()).reason;
        // set the response status and info directly from the shunt reason
        m.put("http.response.status", reason.getStatusCode());
        m.put("http.response.info", reason.getDescription());
        return true;
    }
        

}
