package com.fenlefen.circuit;

import com.fenlefen.circuit.log.LogMessagePayloadProcessor;

/**
 * Makes the payload processors that transports give their messages.
 */
public class PayloadProcessorFactory {

    private PayloadProcessorFactory() {
    }

    public static LogMessagePayloadProcessor createPayloadProcessor() {
        return new LogMessagePayloadProcessor();
    }
}
