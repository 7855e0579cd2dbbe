/*
 * Holds the single process-wide table of registered MetricGroupType objects by name, plus every
 * MetricType they contain by type name. Registration also sets up metrics metadata and a stat
 * target cache for the type. MetricGroup registers the types it stores in the realtime cache and
 * refuses realtime updates for unregistered ones.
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
	if (instance == null)
	    instance = new MetricGroupTypeRegistry();
	return instance;
    }

    public MetricType getMetricType(String metricName) {
	// All reads and writes of both maps synchronize on allMetricGroupTypes, so this one map's lock
	// also guards allMetricTypes.
	synchronized (allMetricGroupTypes) {
	    return allMetricTypes.get(metricName);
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

    public MetricGroupType getMetricGroupType(String typeName) {
	synchronized (allMetricGroupTypes) {
	    return allMetricGroupTypes.get(typeName);
	}
    }

    public void registerMetricGroupType(MetricGroupType metricGroupType) {
	synchronized (allMetricGroupTypes) {
	    // Already registered
	    if (allMetricGroupTypes.get(metricGroupType.getName()) != null) {
		return;
	    }
    
	    // Register the metricGroupType
	    allMetricGroupTypes.put(metricGroupType.getName(), metricGroupType);
	    // Type names are shared across all group types here, so a same-named MetricType from a
	    // later group type replaces the earlier one.
	    allMetricTypes.putAll(metricGroupType.getMetricTypes());
    
	    // Register the metrics metadata
	    MetricsMetadata.register(metricGroupType);
    
	    // Create the StatTargetCache
	    StatTargetTree.getInstance().createStatTargetCache(metricGroupType);
	}
    }
}
