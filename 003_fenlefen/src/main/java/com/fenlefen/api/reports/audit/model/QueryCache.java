/*
 * Process-wide single access point to the FileCache of audit queries. Every method is synchronized
 * on the one instance, so calls made through this class run one at a time. Lookups go by id,
 * except queryExists, which checks by name.
 */
package com.fenlefen.api.reports.audit.model;

import com.fenlefen.api.common.FileCache;

import java.io.IOException;
import java.util.Collection;

public class QueryCache {

    private final static QueryCache singleton = new QueryCache();

    private final static FileCache<Query> fileCache = new FileCache<>("/emc/queries/audit", Query.class, true);
    
    private QueryCache() {
	}

	public static QueryCache getInstance() {
		return singleton;
	}

    public synchronized void put(final Query query) throws IOException, Exception {
    	fileCache.add(query);
    }

    public synchronized void remove(final String queryId) {
    	fileCache.remove(queryId);
    }

    public synchronized Query get(final String queryId) {
    	return fileCache.get(queryId);
    }

    public synchronized Collection<Query> getAll() {
    	return fileCache.getAll();
    }

    public synchronized boolean queryExists(final String name) {
    	return fileCache.existsByName(name);
    }
}
