package com.fenlefen.precipitate;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;

/**
 * The binding of a circuit offered by a solution pack ("BoundCircuit" entity).
 */
public class BoundCircuit {
    public final String name;

    public BoundCircuit(ConfigContext ctx, Entity entity) {
        this.name = entity.getStringValue("name");
    }
}
