package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;

/**
 * A filter that always passes, e.g. to end a chain of filters.
 */
public class TrueFilter extends Filter {

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() {
        return Processor.class;
    }

    public static class Processor extends MessageProcessor {
        @Override
        public boolean invoke(Circuit c, Message m) {
            return true;
        }
    }
}
