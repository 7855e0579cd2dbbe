/*
 * Pairs a fixed Query with public, mutable fields that callers fill in as they derive SQL from it.
 * Name and id are read through to the Query.
 */
package com.fenlefen.reporting.reporter.audit;

import com.fenlefen.api.reports.audit.model.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a helper class to store pre-processed data from the provided query 
 */
public class ProcessedQuery {
	public final Query baseQuery;
	public List<String> filteringTables = new ArrayList<String>();
	public String sqlConditions;
	public List<AuditTrailAttribute> customAttrsToDisplay = new ArrayList<AuditTrailAttribute>();
	public Map<String, Object> condtionValues = new HashMap<String, Object>();
	/**
	 * The three ordering fields stay null until a caller sets them.
	 */
	public String orderingByCustomCol = null;
	public String fieldToOrderBy = null; 
	public String orderingDirection = null;

	/**
	 * Being protected, it can only be called from this package or a subclass. A null query makes
	 * getName and getId throw.
	 */
	protected ProcessedQuery(Query query) {
		this.baseQuery = query;
	}
	
	public String getName() {
		return this.baseQuery.getName();
	}
	
	public String getId() {
		return this.baseQuery.getId();
	}
}
