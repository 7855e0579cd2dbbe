package com.fenlefen.precipitate;

import com.fenlefen.circuit.PropDef;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.xes.PortableESPK;

import java.util.ArrayList;
import java.util.List;

/**
 * The binding of a circuit offered by a solution pack ("BoundCircuit" entity, a child of the
 * circuit it binds): the circuit's contract, its inputs (InputPropertyDefinition children) and
 * its outputs (OutputPropertyDefinition children). Its name is the bound circuit's.
 */
public class BoundCircuit {
    public final String name;
    private final EntityStore store;
    private final Entity entity;

    public BoundCircuit(ConfigContext ctx, Entity entity) {
        this.store = ctx.getStore();
        this.entity = entity;
        this.name = store.getEntity(entity.getParentPK()).getStringValue("name");
    }

    /**
     * The portable key of the binding, in text form.
     */
    public String getBoundCircuitKey() {
        return PortableESPK.toPortableKey(store, entity.getPK()).toString();
    }

    public String getDescription() {
        return entity.getStringValue("description");
    }

    public List<PropDef> getRequiredProps() {
        return props("InputPropertyDefinition");
    }

    public List<PropDef> getGeneratedProps() {
        return props("OutputPropertyDefinition");
    }

    /**
     * The InputPropertyDefinition of the name, or null.
     */
    public Entity getInputPropertyDescr(String name) {
        return descr("InputPropertyDefinition", name);
    }

    /**
     * The OutputPropertyDefinition of the name, or null.
     */
    public Entity getOutputPropertyDescr(String name) {
        return descr("OutputPropertyDefinition", name);
    }

    private List<PropDef> props(String type) {
        List<PropDef> l = new ArrayList<PropDef>();
        for (ESPK pk : store.listChildren(entity.getPK(), store.getTypeForName(type))) {
            l.add(new PropDef(store.getEntity(pk).getStringValue("name")));
        }
        return l;
    }

    private Entity descr(String type, String name) {
        for (ESPK pk : store.listChildren(entity.getPK(), store.getTypeForName(type))) {
            Entity e = store.getEntity(pk);
            if (name.equals(e.getStringValue("name"))) {
                return e;
            }
        }
        return null;
    }
}
