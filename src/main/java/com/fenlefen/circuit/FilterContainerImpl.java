package com.fenlefen.circuit;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

/**
 * A node of a circuit: it holds the filter's configuration and the nodes the circuit moves to
 * when the filter passes or fails. Message processors are containers.
 */
public abstract class FilterContainerImpl {

    protected Filter filter;
    protected ESPK circuitPK;

    FilterContainerImpl successNode;
    FilterContainerImpl failureNode;

    /**
     * Creates the container of the given class for a filter of the circuit circuitPK.
     */
    public static <T extends FilterContainerImpl> T createFilterContainer(Class<T> cls, Filter f, ESPK circuitPK)
        throws InstantiationException, IllegalAccessException
    {
        T container;
        try {
            container = cls.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | java.lang.reflect.InvocationTargetException e) {
            InstantiationException ie = new InstantiationException("cannot create " + cls.getName());
            ie.initCause(e);
            throw ie;
        }
        container.filter = f;
        container.circuitPK = circuitPK;
        return container;
    }

    /**
     * Configures the filter from its entity and, for a message processor, attaches it.
     */
    public void configureFilter(ConfigContext ctx, Entity entity) throws EntityStoreException {
        filter.configure(ctx, entity);
        if (this instanceof MessageProcessor)
            ((MessageProcessor) this).filterAttached(ctx, entity);
    }

    public Filter getFilter() {
        return filter;
    }

    public ESPK getCircuitPK() {
        return circuitPK;
    }
}
