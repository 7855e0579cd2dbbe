package com.fenlefen.dwe;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;

/**
 * A loadable module in the form the native-module family uses: loaded under a module of its own
 * kind and configured from a solution pack. It is a {@link com.fenlefen.config.LoadableModule}, so
 * the configuration loads it like any other module.
 */
public interface LoadableModule extends com.fenlefen.config.LoadableModule {
    void load(LoadableModule parent, String entityType);

    void configure(SolutionPack pack, Entity entity) throws EntityStoreException;

    default void load(com.fenlefen.config.LoadableModule parent, String entityType) {
        load(parent instanceof LoadableModule ? (LoadableModule) parent : null, entityType);
    }

    default void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
        configure((SolutionPack) ctx, entity);
    }
}
