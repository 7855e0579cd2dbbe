/*
 * Keeps audit queries in one shared FileCache rooted at "/emc/queries/audit". add gives each query
 * a fresh id from the id generator and stores it through update. put adds a query only when no
 * stored query has the same name.
 */
package com.fenlefen.api.reports.audit.model;

import com.fenlefen.api.common.FileCache;

import java.io.IOException;
import java.util.Map;

public class QueryCache extends FileCache<Query> {
    private final static QueryCache singleton = new QueryCache();

    private QueryCache() {
        super("/emc/queries/audit");
    }

    public static QueryCache getInstance() {
        return singleton;
    }

    @Override
    public synchronized String add(Query entity) throws IOException, Exception {
        String id = String.valueOf(idGenerator.newID());
        entity.setId(id);
        return update(id, entity);
    }

    /**
     * This method, queryExists and add all synchronize on the same instance, so no other of these
     * calls can run between the name check and the add.
     */
    public synchronized void put(Query query) throws IOException, Exception {
                    if (!queryExists(query.getName())) {
                        add(query);
                    }
    }


    public synchronized boolean queryExists(String name) {
        for (Map.Entry<String, Query> entry : this.entities.entrySet()) {
            if (((Query) entry.getValue()).getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
