/*
 * Wraps EntityBranch.graftTo in a store transaction opened on the target store. The transaction is
 * committed when the graft returns normally.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityBranch;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.util.Map;
import java.util.Set;

/**
 * An entity branch whose graft is one transaction: all of it is added, or none.
 */
public class TransactionalEntityBranch extends EntityBranch {

    public TransactionalEntityBranch(EntityStore store, ESPK pk) throws EntityStoreException {
        super(store, pk);
    }

    /**
     * A RuntimeException from the graft or the commit triggers a rollback and is rethrown. Other
     * exceptions propagate without a rollback or commit here.
     */
    public ESPK graftTo(EntityStore store, ESPK parentPK, Set<ESPK> madeKeys, Map<ESPK, ESPK> keyMap) throws EntityStoreException {
        store.startTransaction();
        try {
            ESPK pk = super.graftTo(store, parentPK, madeKeys, keyMap);
            store.commit();
            return pk;
        } catch (RuntimeException e) {
            store.rollback();
            throw e;
        }
    }
}
