package com.fenlefen.circuit.ws;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

/**
 * The filter of a web service's policy: it names the service of the message as
 * ServiceContextFilter does; in the "delegate" routing mode the message is then routed by the
 * circuit routingCircuit, and the filter passes or fails as that circuit does.
 */
public class WSFilter extends ServiceContextFilter {
    /** Where the destination of the service comes from ("specified": the specifiedURL field). */
    public enum URLChoice { specified }

    /** How the message is routed ("delegate": by the routing circuit). */
    public enum RoutingMode { delegate }

    ESPK routingCircuit;
    String routingMode;

    @Override
    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        super.configure(ctx, entity);
        routingCircuit = entity.getReferenceValue("routingCircuit");
        routingMode = entity.getStringValue("routingMode");
    }

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() {
        return Processor.class;
    }

    public static class Processor extends ServiceContextFilter.Processor {
        private Circuit routing;

        @Override
        public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
            WSFilter f = (WSFilter) getFilter();
            if (RoutingMode.delegate.name().equals(f.routingMode) && f.routingCircuit != null && !EntityStore.ES_NULL_PK.equals(f.routingCircuit))
                routing = ctx.getCircuit(f.routingCircuit);
        }

        @Override
        public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
            super.invoke(c, m);
            return routing == null || InvocationEngine.invokeCircuit(routing, m, getFilter().getName());
        }
    }
}
