package com.fenlefen.coreapireg.runtime.broker;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.MessageProcessor;

// A trivial filter that provides either failure or success.
class ApiShuntFilter extends Filter {

    private final boolean success;

    public ApiShuntFilter(ApiShunt shunt) {
        setName(shunt.getDescription());
        success = shunt.isSuccess();
    }

    public Class<? extends MessageProcessor> getMessageProcessorClass() throws ClassNotFoundException {
        // The shunt's success flag alone selects the processor: a success shunt uses
        // DummySuccessProcessor, and every other shunt uses DummyFailureProcessor.
        return success ? DummySuccessProcessor.class : DummyFailureProcessor.class ;
    }

    // No config panel is provided for this filter
    public Class<? extends FilterContainerImpl> getConfigPanelClass() throws ClassNotFoundException {
        // This always throws, so callers must not ask this filter for a panel.
        throw new UnsupportedOperationException();
    }
}
