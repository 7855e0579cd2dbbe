/*
 * Process-wide registry of metric group types by name, with a second index of their individual
 * metric types. Registering a type also registers its metadata and builds its stat-target cache,
 * once per name. Both maps are guarded by the lock on allMetricGroupTypes.
 */
package com.fenlefen.reporting.rtm.api;

import com.fenlefen.reporting.rtm.MetricsMetadata;
import com.fenlefen.reporting.rtm.StatTargetTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MetricGroupTypeRegistry {

	private static MetricGroupTypeRegistry instance;
	private Map<String, MetricGroupType> allMetricGroupTypes = new HashMap<String, MetricGroupType>();
	private Map<String, MetricType> allMetricTypes = new HashMap<String, MetricType>();

	private MetricGroupTypeRegistry() {
	}
	
	public static synchronized MetricGroupTypeRegistry getInstance() {
		if(instance == null) {
			instance = new MetricGroupTypeRegistry();
		}
		return instance;
	}
	
	/**
	 * Tries the exact key first, then the first metric type that lists the name among its metric
	 * names; when several match, HashMap iteration order decides which.
	 */
	public MetricType getMetricType(String name) {
		synchronized (allMetricGroupTypes) {
			MetricType metricType = allMetricTypes.get(name);
			//otherwise look for a metric type that lists the name among its metric names
			if(metricType == null) {
				for(MetricType element: allMetricTypes.values()) {
					if(element.getMetricNames().contains(name)) {
						metricType = element;
						break;
					}
				}
			}
			return metricType;
		}
	}

	/**
	 * Returns a snapshot of the map's values, copied under the lock.
	 */
	public Collection<MetricGroupType> getAllMetricGroupTypes() {
		synchronized (allMetricGroupTypes) {
			return new ArrayList<MetricGroupType>(allMetricGroupTypes.values());
		}
	}
	/**
	 * Returns null for an unregistered name; MetricGroup turns that into an
	 * IllegalArgumentException.
	 */
	public MetricGroupType getMetricGroupType(String name) {
		synchronized (allMetricGroupTypes){
			return allMetricGroupTypes.get(name);
		}
	}
	
	public void registerMetricGroupType(MetricGroupType type) {
		synchronized (allMetricGroupTypes){
			// A name already present is ignored even if a different object is passed, so metadata
			// and the stat-target cache are built only for the first registration.
			if(allMetricGroupTypes.get(type.getName()) != null) {
				return;
			}
			
			// The putAll that follows overwrites metric types with the same key that came from
			// earlier group types.
			allMetricGroupTypes.put(type.getName(), type);
			//also put all its individual metrics for quick lookup
			allMetricTypes.putAll(type.getMetricTypes());

			MetricsMetadata.register(type);

			StatTargetTree.getInstance().createStatTargetCache(type);
		}
	}
}
