/*
 * Shunt filter variant whose processor is ApiFaultHandler, which reads this filter's reason to set
 * the response status and info.
 */
package com.fenlefen.coreapireg.runtime.broker;

import com.fenlefen.circuit.MessageProcessor;

public class ApiShuntFailureFilter extends ApiShuntFilter  {
    public ApiShuntFailureFilter(ApiShunt reason) {
        super(reason);
    }
    
    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass()
            throws ClassNotFoundException {
        return ApiFaultHandler.class;
    }
}
