/*
 * Builds a filter that hands a message to a circuit installed by a solution pack. configure reads
 * each input definition into a name and a typed Selector. When the processor is attached, it looks
 * up the installed pack and resolves the bound circuit. On each invocation it writes every input's
 * substituted value into the message, then runs that circuit through the invocation engine and
 * passes or fails as the circuit does.
 */
package com.fenlefen.circuit;

import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.SolutionPackModule;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter that runs the circuit a solution pack binds (pack "solutionpack", bound circuit key
 * "circuitPK"): each input (InputPropertyDefinition child: name, type, selector) is put into the
 * message under its name, its value the selector evaluated against the message; the filter passes
 * or fails as the circuit does.
 */
public class CircuitActivationFilter extends Filter {
    /**
     * Each entry is {String name, Selector}, in the order the input children were listed; invoke
     * casts the entries by that position.
     */
    final List<Object[]> inputs = new ArrayList<Object[]>();

    @Override
    @SuppressWarnings("unchecked")
    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        super.configure(ctx, entity);
        for (ESPK pk : ctx.getStore().listChildren(entity.getPK(), ctx.getStore().getTypeForName("InputPropertyDefinition"))) {
            Entity in = ctx.getStore().getEntity(pk);
            Class<?> type;
            try {
                // The type field must be a class name that can be loaded here; an unknown class
                // stops configuration with an EntityStoreException that names the input.
                type = Class.forName(in.getStringValue("type"));
            } catch (ClassNotFoundException e) {
                throw new EntityStoreException("unknown type of input " + in.getStringValue("name"), e);
            }
            inputs.add(new Object[] { in.getStringValue("name"), new Selector<Object>(in.getStringValue("selector"), (Class<Object>) type) });
        }
    }

    @Override
    public Class<? extends MessageProcessor> getMessageProcessorClass() {
        return Processor.class;
    }

    public static class Processor extends MessageProcessor {
        private Circuit bound;

        @Override
        public void filterAttached(ConfigContext ctx, Entity entity) throws EntityStoreException {
            String packID = entity.getStringValue("solutionpack");
            SolutionPack pack = SolutionPackModule.getInstalledPack(packID);
            if (pack == null)
                throw new EntityStoreException("no solution pack " + packID + " for filter " + getFilter().getName());
            ESPK binding = pack.getStore().decodePK(entity.getStringValue("circuitPK"));
            // The decoded key names the binding entity; its parent's key is the one used to ask
            // the pack for the circuit.
            bound = pack.getCircuit(pack.getStore().getEntity(binding).getParentPK());
        }

        @Override
        public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
            // Inputs are put into the message in order before the circuit runs, so a later input
            // with the same name overwrites an earlier one.
            for (Object[] in : ((CircuitActivationFilter) getFilter()).inputs)
                m.put((String) in[0], ((Selector<?>) in[1]).substitute(m));
            return InvocationEngine.invokeCircuit(bound, m, getFilter().getName());
        }
    }
}
