/*
 * Runs another circuit as one step of a policy. configure stores the referenced circuit key.
 * filterAttached then resolves that key through the config context. invoke runs the resolved
 * circuit through the invocation engine under this filter's name.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

/**
 * A filter that runs another circuit (field circuitPK) on the message and passes or fails as
 * that circuit does.
 */
public class CircuitDelegateFilter extends Filter {

    ESPK circuitPK;

    @Override
    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        super.configure(ctx, entity);
        circuitPK = entity.getReferenceValue("circuitPK");
    }

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() {
        return Processor.class;
    }

    public static class Processor extends MessageProcessor {

        private Circuit delegate;

        @Override
        public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
            delegate = ctx.getCircuit(((CircuitDelegateFilter) getFilter()).circuitPK);
        }

        @Override
        public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
            // A key that resolved to null is caught here at run time, and it aborts the calling
            // circuit instead of failing it.
            if (delegate == null)
                throw new CircuitAbortException("filter '" + getFilter().getName() + "' has no circuit to call");
            return InvocationEngine.invokeCircuit(delegate, m, getFilter().getName());
        }
    }
}
