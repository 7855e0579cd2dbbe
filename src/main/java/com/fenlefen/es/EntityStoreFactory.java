package com.fenlefen.es;

import com.fenlefen.es.fed.FederatedEntityStore;
import com.fenlefen.es.impl.MemoryEntityStore;

/**
 * Makes an unconnected entity store for a URL: "federated:file:///.../configs.xml" for a store
 * of component files, "test:inmemory:NAME" for a store in memory.
 */
public class EntityStoreFactory {
    private static final EntityStoreFactory INSTANCE = new EntityStoreFactory();

    public static EntityStoreFactory getInstance() {
        return INSTANCE;
    }

    public EntityStore getEntityStoreForURL(String url) throws EntityStoreException {
        if (url.startsWith("federated:")) {
            return new FederatedEntityStore();
        }
        if (url.startsWith("test:inmemory:")) {
            return new MemoryEntityStore();
        }
        throw new EntityStoreException("no entity store for URL " + url);
    }
}
