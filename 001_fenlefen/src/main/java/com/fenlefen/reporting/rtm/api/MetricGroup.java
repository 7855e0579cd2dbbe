package com.fenlefen.reporting.rtm.api;

import com.fenlefen.metrics.eventlog.logger.EventLoggers;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.StatTarget;
import com.fenlefen.reporting.rtm.StatTargetTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handle on a named group of metrics. Each update goes to the event log, the realtime cache, or
 * both, as the group's MetricGroupType says.
 */
public class MetricGroup {
    private String name;
    private StatTarget statTarget;
    private MetricGroupType metricGroupType;
    private MetricGroup parent;

    public MetricGroup(String name, String metricGroupTypeName) {
	this.name = name;
	// Throws IllegalArgumentException unless a type with this name is already in
	// MetricGroupTypeRegistry.
	this.metricGroupType = getRegisteredMetricGroupType(metricGroupTypeName);
	this.statTarget = createStatTarget(name, this.metricGroupType, null);
    }

    public MetricGroup(String name, String metricGroupTypeName, MetricGroup parent) {
	this.name = name;
	this.metricGroupType = getRegisteredMetricGroupType(metricGroupTypeName);
	this.statTarget = createStatTarget(name, this.metricGroupType, parent);
	this.parent = parent;
    }
    
    public MetricGroup(String name, String metricGroupTypeName, MetricGroup parent, boolean isCreatedFromDb) {
	this.name = name;
	this.metricGroupType = getRegisteredMetricGroupType(metricGroupTypeName);
	this.statTarget = createStatTarget(name, this.metricGroupType, parent, isCreatedFromDb);
	this.parent = parent;
    }

    /**
     * Registers the given type and creates the stat target only when the type stores to the
     * realtime cache. Otherwise statTarget stays null here and getStatTarget creates it on first
     * use.
     */
    public MetricGroup(String name, MetricGroupType metricGroupType) {
	this.name = name;
	this.metricGroupType = metricGroupType;
	
	// Only store MonitoredType in memory if we are publishing it to Realtime Cache
	if (this.metricGroupType.shouldStoreInRealtimeCache()) {
	    // Register the type if a default type was not provided
	    MetricGroupTypeRegistry.getInstance().registerMetricGroupType(metricGroupType);
	    this.statTarget = createStatTarget(name, metricGroupType, null);
	}
    }

    public MetricGroup(String name, MetricGroupType metricGroupType, MetricGroup parent) {
	this.name = name;
	this.metricGroupType = metricGroupType;
	this.parent = parent;

	// Only store MonitoredType in memory if we are publishing it to Realtime Cache
	if (this.metricGroupType.shouldStoreInRealtimeCache()) {
	    // Register the type if a default type was not provided
	    MetricGroupTypeRegistry.getInstance().registerMetricGroupType(metricGroupType);
	    this.statTarget = createStatTarget(name, metricGroupType, parent);
	}
    }

    /**
     * The name is read from the stat target, so a stat target is created if none exists yet. While
     * no stat target can be created, the name field is returned.
     */
    public String getName() {
	StatTarget target = getStatTarget();
	return target != null ? target.getName() : this.name;
    }

    public int getId() {
	return getStatTarget().getId();
    }

    public MetricGroupType getMetricGroupType() {
	return this.metricGroupType;
    }

    public MetricGroup getParent() {
	return this.parent;
    }

    /**
     * Every public update method returns early while monitoring is disabled, then validates the
     * metric. It writes the event log before the realtime cache.
     */
    public void increment(String metricName) throws MetricException {

	// If monitoring is not enabled, then return
	if (!RealtimeMonitoring.isMonitoringEnabled()) {
	    return;
	}

	// Validate the metric
	MetricType metricType = validateMetric(metricName);

	// Track in Event Log
	if (this.metricGroupType.shouldWriteToEventLog()) {
	    writeToEventLog(metricType, "increment", 1);
	}

	// Track in Realtime Cache
	if (this.metricGroupType.shouldStoreInRealtimeCache()) {
	    this.getStatTarget().incrementMetric(metricName, 1);
	}
    }

    public void increment(String metricName, int amount) throws MetricException {

	// If monitoring is not enabled, then return
	if (!RealtimeMonitoring.isMonitoringEnabled()) {
	    return;
	}

	// Validate the metric
	MetricType metricType = validateMetric(metricName);

	// Track in Event Log
	if (this.metricGroupType.shouldWriteToEventLog()) {
	    writeToEventLog(metricType, "increment", amount);
	}

	// Track in Realtime Cache
	if (this.metricGroupType.shouldStoreInRealtimeCache()) {
	    this.getStatTarget().incrementMetric(metricName, amount);
	}
    }

    public void setValue(String metricName, int value) throws MetricException {

	// If monitoring is not enabled, then return
	if (!RealtimeMonitoring.isMonitoringEnabled()) {
	    return;
	}

	// Validate the metric
	MetricType metricType = validateMetric(metricName);

	// Track in Event Log
	if (this.metricGroupType.shouldWriteToEventLog()) {
	    writeToEventLog(metricType, "setValue", value);
	}

	// Track in Realtime Cache
	if (this.metricGroupType.shouldStoreInRealtimeCache()) {
	    this.getStatTarget().setMetricValue(metricName, value);
	}
    }

    public void addSample(String metricName, int sample) throws MetricException {

	// If monitoring is not enabled, then return
	if (!RealtimeMonitoring.isMonitoringEnabled()) {
	    return;
	}

	// Validate the metric
	MetricType metricType = validateMetric(metricName);

	// Track in Event Log
	if (this.metricGroupType.shouldWriteToEventLog()) {
	    writeToEventLog(metricType, "addSample", sample);
	}

	// Track in Realtime Cache
	if (this.metricGroupType.shouldStoreInRealtimeCache()) {
	    // Samples are added to the cache through incrementMetric, the same call that increment
	    // uses.
	    this.getStatTarget().incrementMetric(metricName, sample);
	}
    }

    private MetricGroupType getRegisteredMetricGroupType(String metricGroupTypeName) {
	MetricGroupType monitoredType = MetricGroupTypeRegistry.getInstance().getMetricGroupType(metricGroupTypeName);
	if (monitoredType == null) {
	    throw new IllegalArgumentException("The MetricGroupType [" + metricGroupTypeName
		    + "] is not registered. " 
		    + "If you are constructing a new MetricGroup, construct with MetricGroupType, "
		    + "or register the MetricGroupType first, or define in entity store.");
	}
	return monitoredType;
    }

    // Convenience
    private StatTarget createStatTarget(String name, MetricGroupType statTargetType, MetricGroup parent) {
	return createStatTarget(name, statTargetType, parent, false);
    }
    
    /**
     * Returns null while monitoring is disabled. getStatTarget retries creation on its next call.
     */
    private StatTarget createStatTarget(String name, MetricGroupType statTargetType, MetricGroup parent, boolean isCreatedFromDb) {
	// If monitoring is not enabled, then return
	if (!RealtimeMonitoring.isMonitoringEnabled()) {
	    return null;
	}

	StatTarget parentStatTarget = null;
	if (parent != null)
	    parentStatTarget = parent.getStatTarget();

	// The parent's stat target is resolved first, so the parent chain gets its targets before this
	// one.
	return StatTargetTree.getInstance().findOrCreateStatTarget(name, statTargetType, parentStatTarget, isCreatedFromDb);
    }

    private StatTarget getStatTarget() {
	if (this.statTarget == null) {
	    this.statTarget = createStatTarget(this.name, this.metricGroupType, this.parent);
	}
	return this.statTarget;
    }

    // Validate the metric name and the allowed API calls for this metric
    private MetricType validateMetric(String metricName) throws MetricException {
	// Validate the metric
	if (this.metricGroupType.getMetricType(metricName) == null) {
	    throw new IllegalArgumentException("MetricGroup [" + this.name + "] of type ["
			+ this.metricGroupType.getName() + "] does not have a metric named [" + metricName + "]");
	}

	// If we want to store this in the realtime cache, but the MetricGroupType has not been registered, only this version of the type
	// contained in this monitored instance will have the metric defined
	// Disallow this
	if (this.metricGroupType.shouldStoreInRealtimeCache() && 
		MetricGroupTypeRegistry.getInstance().getMetricGroupType(this.metricGroupType.getName()) == null) {
	    throw new IllegalArgumentException("MetricGroupType [" + this.name + "] of type ["
			+ this.metricGroupType.getName() + "] does not have a metric named [" + metricName + "]");
	}

	// Make sure this API method can be called for this metric
	MetricType metricType = this.metricGroupType.getMetricType(metricName);
	// Stack index 0 is getStackTrace, 1 is this method and 2 is the public update method.
	// validateMetric must be called directly from increment, setValue or addSample, or the name
	// checked against isAllowedAPIMethod changes.
	String callingMethodName = Thread.currentThread().getStackTrace()[2].getMethodName();
	if (!metricType.isAllowedAPIMethod(callingMethodName)) {
	    throw new MetricException("Cannot call method " + callingMethodName + "() for metric [" + metricName
			+ "] on type [" + metricType.getClass().getName() + "].");
	}

	return metricType;
    }

    // Track in Event Log
    private void writeToEventLog(MetricType metricType, String operation, int value) {

	// Get the metrics directly associated with the mapped metric we just changed
	List<Map<String, Object>> metrics = getMetrics(metricType, operation, value);

	// Write the event to the event log
	if (metrics != null && metrics.size() > 0) {
	    EventLoggers.get().log("type", "customMetric", "time", System.currentTimeMillis(), "metricGroup",
			getMetricGroup(), "metrics", metrics);
	}
    }

    /**
     * Names and types are listed from this group up to the root. For group "c" under parent "p",
     * names is [c, p].
     */
    private Map<String, List<String>> getMetricGroup() {
	Map<String, List<String>> mg = new HashMap<String, List<String>>();
	List<String> names = new ArrayList<String>();
	List<String> types = new ArrayList<String>();
	mg.put("names", names);
	mg.put("types", types);

	MetricGroup current = this;
	while (current != null) {
	    names.add(current.name);
	    types.add(current.metricGroupType.getName());
	    current = current.parent;
	}

	return mg;
    }

    /**
     * Each rule entry gets the same raw value. increment maps to "Increment" and setValue to
     * "TrackWatermark". addSample adds no current-value entry, only min, max and avg. Example:
     * increment of 5 on a type with trackCurrentValue and a max name yields two entries, each with
     * value 5.
     */
    private List<Map<String, Object>> getMetrics(MetricType metricType, String operation, int value) {
	List<Map<String, Object>> metrics = new ArrayList<Map<String, Object>>();

	// Get the metrics associated with the mapped metric we just changed
	if (metricType.getTrackCurrentValue()) {
	    if (operation.equals("increment")) {
		metrics.add(getMetric("Increment", metricType.getName(), value));
	    } else if (operation.equals("setValue")) {
		metrics.add(getMetric("TrackWatermark", metricType.getName(), value));
	    }
	}
	if (metricType.getMinName() != null) {
	    metrics.add(getMetric("TrackMin", metricType.getMinName(), value));
	}
	if (metricType.getMaxName() != null) {
	    metrics.add(getMetric("TrackMax", metricType.getMaxName(), value));
	}
	if (metricType.getAvgName() != null) {
	    metrics.add(getMetric("TrackAverage", metricType.getAvgName(), value));
	}

	return metrics;
    }

    private Map<String, Object> getMetric(String metricRuleType, String metricName, int value) {
        Map<String, Object> metric = new HashMap<String, Object>();
        metric.put("ruleType", metricRuleType);
        metric.put("metric", metricName);
        metric.put("value", value);
        return metric;
    }
}
