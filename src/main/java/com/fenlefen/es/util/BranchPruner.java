/*
 * Hands the given key to the store's deleteEntity. The pruner holds nothing but the store it was
 * constructed with.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

/**
 * Removes entities together with everything below them.
 */
public class BranchPruner {
    private final EntityStore store;

    public BranchPruner(EntityStore store) {
        this.store = store;
    }

    public void prune(ESPK pk) throws EntityStoreException {
        store.deleteEntity(pk);
    }
}
