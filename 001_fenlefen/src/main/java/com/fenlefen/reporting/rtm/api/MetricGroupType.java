/*
 * Describes one kind of metric group: its MetricType objects keyed by type name, the flat list of
 * metric names they generate, a cap on how many groups of this kind may exist, and where values
 * go. MetricGroup reads it on each update while monitoring is enabled: it checks the metric name
 * against this map and uses the destination set to choose between the event log and the realtime
 * cache. MetricGroupTypeRegistry copies the type map when the type is registered.
 */
package com.fenlefen.reporting.rtm.api;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetricGroupType {
    public enum MetricDestination {
        RealtimeCache, EventLog
    }

    private String name;
    private boolean enabled = false;
    /**
     * Process-wide default cap; each instance copies it into maxNumMetricGroups when constructed,
     * so changing it later affects only instances built afterwards and later calls to
     * setMaxNumMetricGroups.
     */
    private static int maxNumMetricGroupsPerType = 100000;
    private Map<String, MetricType> metricTypes = new HashMap<String, MetricType>();
    private List<String> metricNames = new ArrayList<String>();
    private List<MetricGroupType> subMonitoredTypes;
    private int maxNumMetricGroups = maxNumMetricGroupsPerType;
    /**
     * Defaults to the event log only, so a type reaches the realtime cache only after
     * setDestination adds RealtimeCache.
     */
    private Set<MetricDestination> destinations = EnumSet.of(MetricDestination.EventLog);

    // Set max number of MetricGroups per type
    public static void setMaxNumMetricGroupsPerType(int max) {
	maxNumMetricGroupsPerType = max;
    }

    // Get max number of MetricGroups per type
    public static int getMaxNumMetricGroupsPerType() {
	return maxNumMetricGroupsPerType;
    }

    // Constructor
    public MetricGroupType(String name) {
	this.name = name;
    }

    public MetricGroupType(String name, List<MetricType> types) {
	this(name);
	for (MetricType type : types) {
	    addMetricType(type);
	}
    }

    public MetricGroupType(String name, String[] tags) {
	this(name);
	for (String tag : tags) {
	    // Each tag becomes a MetricTypeValue that tracks its current value and accepts increment
	    // and setValue.
	    addMetricType(new MetricTypeValue(tag));
	}
    }

    // Accessors
    public String getName() {
	return name;
    }

    public void addMetricType(MetricType type) {

	// Validate that none of the metric names already exist
	List<String> generatedMetricNames = type.getMetricNames();
	// A name the new type would generate must not already be generated by a type with a different
	// name; a type with the same name skips this check and replaces the old entry at the put
	// below. Example: with "latency" generating "latencyMax", adding "errors" whose maxName is
	// "latencyMax" throws.
	for (String generatedMetricName : generatedMetricNames) {
	    for (MetricType metricType : metricTypes.values()) {
		if (!type.getName().equals(metricType.getName()) && metricType.getMetricNames().contains(generatedMetricName)) {
		    throw new IllegalArgumentException("Cannot add MetricType [" + type.getName() +
			    "] to MetricGroupType [" + this.name + "] because exsiting MetricType [" 
			    + metricType.getName() + "] already contains generated metric name ["
			    + generatedMetricName + "]");
		}
	    }
	}

	// Add the metric type
	metricTypes.put(type.getName(), type);
    }

    public Map<String, MetricType> getMetricTypes() {
	// Returns a copy of the map, so callers adding or removing entries do not change this type.
	return new HashMap<String, MetricType>(this.metricTypes);
    }
    public boolean hasMetricType(String metricName) {
	return metricTypes.containsKey(metricName);
    }

    public MetricType getMetricType(String metricName) {
	return metricTypes.get(metricName);
    }

    public String getMetricTypeNameByMetricName(String metricName) {
	// If there is a metric type directly associated with this name, then the metric type name
	// is the same as the metric name
	if (metricTypes.containsKey(metricName)) {
	    return metricName;
	} else {
	    // Check the aggregate metrics for each metric type; any of them may be unset
	    for (Map.Entry<String, MetricType> entry : metricTypes.entrySet()) {
		MetricType type = entry.getValue();
		// Only the min, max and average names are searched, and the first match in the map's
		// iteration order wins. Example: a type "latency" with maxName "latencyMax" makes
		// "latencyMax" resolve to "latency".
		if (type.hasAggregates() && ((type.getMinName() != null && type.getMinName().equals(metricName))
			|| (type.getMaxName() != null && type.getMaxName().equals(metricName))
			|| (type.getAvgName() != null && type.getAvgName().equals(metricName)))) {
		    return entry.getKey();
		}
	    }
	}
	return null;
    }

    public void setMetricTypes(Map<String, MetricType> types) {
	// The given map is kept as is, not copied, and metricNames is rebuilt from the names each of
	// its types generates.
	this.metricTypes = types;
	this.metricNames = new ArrayList<String>();
	for (MetricType metricType : this.metricTypes.values()) {
	    this.metricNames.addAll(metricType.getMetricNames());
	}
    }

    public void setChildMetricGroupTypes(List<MetricGroupType> types) {
	subMonitoredTypes = types;
    }

    public List<String> getMetricNames() {
	return this.metricNames;
    }

    public void setMaxNumMetricGroups(int maxNumMetricGroups) {
	// Out-of-range values fall back to the static cap: with the cap at 100000, 0 or 200000 give
	// 100000, while 500 is kept.
	if (maxNumMetricGroups <= 0 || maxNumMetricGroups > MetricGroupType.maxNumMetricGroupsPerType) {
	    this.maxNumMetricGroups = MetricGroupType.maxNumMetricGroupsPerType;
	} else {
	    this.maxNumMetricGroups = maxNumMetricGroups;
	}
    }

    public int getMaxNumMetricGroups() {
	return this.maxNumMetricGroups;
    }

    public void setEnabled(boolean enabled) {
	this.enabled = enabled;
    }

    public boolean isEnabled() {
	return this.enabled;
    }

    public void setDestination(EnumSet<MetricDestination> destination) {
	this.destinations = destination;
    }

    public boolean shouldStoreInRealtimeCache() {
	return destinations.contains(MetricDestination.RealtimeCache);
    }

    public boolean shouldWriteToEventLog() {
	return destinations.contains(MetricDestination.EventLog);
    }
}
