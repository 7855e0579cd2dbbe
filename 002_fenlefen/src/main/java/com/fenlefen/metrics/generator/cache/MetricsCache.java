/*
 * Maps each MetricGroupKey to its MetricGroup and creates an empty group on the first lookup. Keys
 * compare by their full type:name parent path, and clear drops every group.
 */
package com.fenlefen.metrics.generator.cache;

import java.util.HashMap;
import java.util.Map;

public class MetricsCache {
	public Map<MetricGroupKey, MetricGroup> metrics = new HashMap<MetricGroupKey, MetricGroup>();
	
	public MetricsCache() {		
	}
	
	public MetricGroup get(MetricGroupKey mgk) {
		MetricGroup mg = metrics.get(mgk);
		if (mg == null) {
			mg = new MetricGroup(mgk);
			metrics.put(mgk, mg);			
		} 
		return mg;			
	}
	
	public void clear() {			
		metrics.clear();
	}
}
