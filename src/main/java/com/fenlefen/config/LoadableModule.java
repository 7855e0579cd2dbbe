package com.fenlefen.config;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

/**
 * A module that a configuration loads: made from the class its entity names, then loaded under
 * its parent, configured from its entity and unloaded when the configuration goes.
 */
public interface LoadableModule {
    /**
     * A module that cannot work at all.
     */
    class FatalException extends Exception {
        private static final long serialVersionUID = 1L;

        public FatalException(String message) {
            super(message);
        }
    }

    void load(LoadableModule parent, String entityType) throws FatalException;

    void configure(ConfigContext ctx, Entity entity) throws EntityStoreException, FatalException;

    void unload();
}
