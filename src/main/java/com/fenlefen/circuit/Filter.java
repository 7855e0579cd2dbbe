package com.fenlefen.circuit;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

/**
 * The configuration of one filter of a circuit: its name, the entity it was read from, where
 * the circuit goes on success and on failure, and the class of the message processor that runs
 * it.
 */
public abstract class Filter {

    private String name;
    private Entity entity;

    /** The circuit the filter belongs to, or null for a filter built in code. */
    public Circuit circuit;

    ESPK successNode;
    ESPK failureNode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The entity the filter was configured from, or null for a filter built in code.
     */
    public Entity getEntity() {
        return entity;
    }

    /**
     * Takes the filter's name and its success and failure paths from its entity.
     */
    public void setEntity(Entity entity) {
        this.entity = entity;
        if (entity.containsKey("name"))
            setName(entity.getStringValue("name"));
        successNode = entity.getReferenceValue("successNode");
        failureNode = entity.getReferenceValue("failureNode");
    }

    /**
     * Reads the filter's settings from its entity; subclasses read their own fields.
     */
    public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        setEntity(entity);
    }

    public abstract Class<? extends MessageProcessor> getMessageProcessorClass() throws ClassNotFoundException;
}
