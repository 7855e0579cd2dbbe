/*
 * Filter that carries an ApiShunt reason, takes the reason's description as its name, and selects
 * DummySuccessProcessor for success reasons or DummyFailureProcessor for all others.
 */
package com.fenlefen.coreapireg.runtime.broker;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.MessageProcessor;

public class ApiShuntFilter extends Filter {
    
    private final boolean success;
    /**
     * Package-private so ApiFaultHandler can read it from a failure filter.
     */
    final ApiShunt reason;
    
    public ApiShuntFilter(ApiShunt shunt) {
        setName(shunt.getDescription());
        success = shunt.isSuccess();
        reason = shunt;
    }

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass()
            throws ClassNotFoundException {
        return success? DummySuccessProcessor.class : DummyFailureProcessor.class;
    }
    
    public Class<? extends FilterContainerImpl> getConfigPanelClass() throws ClassNotFoundException {
        throw new UnsupportedOperationException();
    }
}
