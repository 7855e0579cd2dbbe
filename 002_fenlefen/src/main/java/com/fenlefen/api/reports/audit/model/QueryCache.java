/*
 * Keeps audit report queries in one shared FileCache rooted at /emc/queries/audit. add gives each
 * new query a fresh ID and stores it through update, and queryExists scans the cached entities for
 * an exact name match.
 */
package com.fenlefen.api.reports.audit.model;

import com.fenlefen.api.common.FileCache;

import java.io.IOException;
import java.util.Map;

/**
 * Manages queries.
 */
public class QueryCache extends FileCache<Query>{
	
	private static final QueryCache singleton = new QueryCache();
	
	private QueryCache() {
		super("/emc/queries/audit");
	}
	
	public static QueryCache getInstance() {
		return singleton;
	}
	
	
	/**
	 * Synchronized so that taking an ID and storing the entity happen as one step for each call.
	 */
	@Override
	public synchronized String add(Query entity) throws IOException, Exception {
		
		String id = String.valueOf(idGenerator.newID());
		entity.setId(id);
		return update(id, entity);
	}
	
	public synchronized boolean queryExists(String name) {
		
		
		for(Map.Entry<String, Query> entry : entities.entrySet()) {
			if (entry.getValue().getName().equals(name)) {
				return true;
			}
		}
		
		return false;
	}

}
