package com.fenlefen.circuit;

import com.fenlefen.circuit.declarative.FilterFactory;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the circuits of a configuration from their entities, once each. A circuit entity holds
 * its filters as children; each filter names its success and failure nodes, the circuit names
 * its start filter and optionally its fault handler filter.
 */
public abstract class CircuitCache {

    private final Map<ESPK, Circuit> circuits = new HashMap<ESPK, Circuit>();

    /**
     * Makes the container (the message processor) that runs the filter in the circuit circuitPK.
     */
    public abstract FilterContainerImpl create(Filter f, ESPK circuitPK)
        throws InstantiationException, IllegalAccessException, ClassNotFoundException;

    /**
     * Makes the filter configured by the entity.
     */
    public Filter createFilter(ConfigContext ctx, Entity filterEntity)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        return FilterFactory.createFilter(ctx.getStore(), filterEntity);
    }

    protected FilterContainerImpl forClass(Class<? extends FilterContainerImpl> cls, Filter f, ESPK circuitPK)
        throws InstantiationException, IllegalAccessException
    {
        return FilterContainerImpl.createFilterContainer(cls, f, circuitPK);
    }

    /**
     * The circuit of the entity pk, built on first use; null for a null key.
     */
    public synchronized com.fenlefen.config.Circuit getCircuit(ConfigContext ctx, ESPK pk) throws EntityStoreException {
        if (pk == null || EntityStore.ES_NULL_PK.equals(pk))
            return null;
        Circuit c = circuits.get(pk);
        if (c != null)
            return c;
        EntityStore store = ctx.getStore();
        Entity ce = store.getEntity(pk);
        c = new Circuit(ce.getStringValue("name"), pk);
        // Registered before its filters are attached, so a filter may refer to its own circuit.
        circuits.put(pk, c);
        try {
            Map<ESPK, Entity> entities = new HashMap<ESPK, Entity>();
            for (ESPK fpk : store.listChildren(pk, store.getTypeForName("Filter"))) {
                Entity fe = store.getEntity(fpk);
                Filter f = createFilter(ctx, fe);
                f.configure(ctx, fe);
                f.circuit = c;
                c.addContainer(fpk, create(f, pk));
                entities.put(fpk, fe);
            }
            Map<ESPK, FilterContainerImpl> containers = c.getFilterContainersMap();
            for (FilterContainerImpl fc : containers.values()) {
                fc.successNode = containers.get(fc.getFilter().successNode);
                fc.failureNode = containers.get(fc.getFilter().failureNode);
            }
            c.start = containers.get(ce.getReferenceValue("start"));
            FilterContainerImpl fh = containers.get(ce.getReferenceValue("faultHandler"));
            if (fh instanceof MessageProcessor)
                c.setFaultHandler((MessageProcessor) fh);
            for (Map.Entry<ESPK, FilterContainerImpl> e : containers.entrySet()) {
                if (e.getValue() instanceof MessageProcessor)
                    ((MessageProcessor) e.getValue()).filterAttached(ctx, entities.get(e.getKey()));
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            circuits.remove(pk);
            throw new EntityStoreException("cannot build the filters of circuit " + c.getName(), e);
        } catch (EntityStoreException e) {
            circuits.remove(pk);
            throw e;
        } catch (RuntimeException e) {
            circuits.remove(pk);
            throw e;
        }
        if (Trace.isDebugEnabled())
            Trace.debug("built circuit '" + c.getName() + "' with " + c.getFilterContainersMap().size() + " filters");
        return c;
    }

    /**
     * Makes the container of a filter entity outside any cached circuit, attached to its entity.
     */
    public FilterContainerImpl createFilterContainer(ConfigContext ctx, Entity filterEntity) throws EntityStoreException {
        try {
            FilterContainerImpl fc = create(createFilter(ctx, filterEntity), filterEntity.getParentPK());
            fc.configureFilter(ctx, filterEntity);
            return fc;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new EntityStoreException("cannot build filter " + filterEntity.getStringValue("name"), e);
        }
    }
}
