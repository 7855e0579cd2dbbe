package com.fenlefen.es.xes;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Exports parts of a store in the entity store file format.
 */
public class ExportEngine {
    private final EntityStore store;

    public ExportEngine(EntityStore store) {
        this.store = store;
    }

    /**
     * Writes the subtrees of the start keys that lie in only (all of them when only is null).
     * The type filter and listener are not used.
     */
    public void exportContents(OutputStream out, Collection<ESPK> startNodes, int flags, Object typeFilter, Collection<ESPK> only, Object listener) throws EntityStoreException {
        List<ESPK> roots = new ArrayList<ESPK>();
        for (ESPK pk : startNodes) {
            if (only == null || only.contains(pk)) {
                roots.add(pk);
            }
        }
        store.exportContents(out, roots, flags);
    }
}
