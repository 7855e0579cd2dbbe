/*
 * Wraps a named metric group of a given type. Each metric update goes to the event log, to the
 * realtime stat-target cache, or to both, as the type's two flags decide. Constructors resolve the
 * type, either by registry name or directly. When monitoring is on, they find or create the
 * group's stat target under the parent's target; otherwise the target is created lazily on first
 * use. Each public update method checks the global monitoring switch, validates the metric name
 * and the calling method against the metric type, and writes the event-log entry before touching
 * the cache. Event-log entries carry the group's whole parent chain of names and types.
 */
package com.fenlefen.reporting.rtm.api;

import com.fenlefen.metrics.eventlog.logger.EventLoggers;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.StatTarget;
import com.fenlefen.reporting.rtm.StatTargetTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricGroup {
	
	private String name;
	/**
	 * Null when monitoring was off at construction, or when a directly typed group is not
	 * cache-stored; getStatTarget fills it the first time it is asked for.
	 */
	private StatTarget statTarget;
	private MetricGroupType metricGroupType;
	/**
	 * Set by the parent-taking constructors. getMetricGroup walks it to build the event-log
	 * hierarchy, and createStatTarget uses it to place this target under the parent's.
	 */
	private MetricGroup parent;
	
	public MetricGroup(String name, String type) {
		this.name = name;
		// Fails with IllegalArgumentException before any stat target is made when the name is not
		// in the registry.
		this.metricGroupType = getRegisteredMetricGroupType(type);
		statTarget = createStatTarget(name, metricGroupType, null);
	}
	
	public MetricGroup(String name, String type, MetricGroup parent) {
		this.name = name;
		this.metricGroupType = getRegisteredMetricGroupType(type);
		statTarget = createStatTarget(name, metricGroupType, parent);
		this.parent = parent;
	}
	
	public MetricGroup(String name, String type, MetricGroup parent, boolean reading) {
		this.name = name;
		this.metricGroupType = getRegisteredMetricGroupType(type);
		// The reading flag reaches the stat tree only here. If monitoring is off now, the later
		// lazy creation in getStatTarget uses the three-argument form, so reading is false then.
		statTarget = createStatTarget(name, metricGroupType, parent, reading);
		this.parent = parent;
	}
	
	public MetricGroup(String name, MetricGroupType metricGroupType) {
		this.name = name;
		this.metricGroupType = metricGroupType;
		// A type that only writes to the event log is neither registered nor given a stat target
		// here. Registration comes first, so the registry has already built the type's stat-target
		// cache before the target is looked up.
		if (this.metricGroupType.shouldStoreInRealtimeCache()) {
			//if stored in the realtime cache register the metric group type
			MetricGroupTypeRegistry.getInstance().registerMetricGroupType(metricGroupType);
			statTarget = createStatTarget(name, metricGroupType, null);
		}
	}
	
	public MetricGroup(String name, MetricGroupType metricGroupType, MetricGroup parent) {
		this.name = name;
		this.metricGroupType = metricGroupType;
		this.parent = parent;
		if (this.metricGroupType.shouldStoreInRealtimeCache()) {
			//if stored in the realtime cache register the metric group type
			MetricGroupTypeRegistry.getInstance().registerMetricGroupType(metricGroupType);
			statTarget = createStatTarget(name, metricGroupType, parent);
		}
	}
	
	public String getName() {
		StatTarget target = this.getStatTarget();
		// getStatTarget may create the target as a side effect; with monitoring off it stays null
		// and the name given at construction is returned.
		return target != null ? target.getName() : this.name;
	}
	
	public int getId() {
		return this.getStatTarget().getId();
	}
	
	public MetricGroupType getMetricGroupType() {
		return metricGroupType;
	}
	
	public MetricGroup getParent() {
		return parent;
	}
	
	/**
	 * Adds 1. Each update runs the global switch, validation (which may throw), the event log and
	 * then the cache, in that order. With monitoring off nothing is validated, so an unknown
	 * metric name passes silently.
	 */
	public void increment(String metricName) throws MetricException {
		
		if (!RealtimeMonitoring.isMonitoringEnabled()) {
			return;
		}
		
		MetricType metricType = this.validateMetric(metricName);
		
		if (metricGroupType.shouldWriteToEventLog()) {
			this.writeToEventLog(metricType, "increment", 1);
		}
		
		if (metricGroupType.shouldStoreInRealtimeCache()) {
			this.getStatTarget().incrementMetric(metricName, 1L);
		}
	}
	
	public void increment(String metricName, int amount) throws MetricException {
		
		if (!RealtimeMonitoring.isMonitoringEnabled()) {
			return;
		}
		
		MetricType metricType = this.validateMetric(metricName);
		
		if (metricGroupType.shouldWriteToEventLog()) {
			this.writeToEventLog(metricType, "increment", amount);
		}
		
		if (metricGroupType.shouldStoreInRealtimeCache()) {
			this.getStatTarget().incrementMetric(metricName, amount);
		}
	}
	
	/**
	 * The cache receives the absolute value. In the event log, setValue yields a TrackWatermark
	 * entry when the metric tracks its current value.
	 */
	public void setValue(String metricName, int value) throws MetricException {
		
		if (!RealtimeMonitoring.isMonitoringEnabled()) {
			return;
		}
		
		MetricType metricType = this.validateMetric(metricName);
		
		if (metricGroupType.shouldWriteToEventLog()) {
			this.writeToEventLog(metricType, "setValue", value);
		}
		
		if (metricGroupType.shouldStoreInRealtimeCache()) {
			this.getStatTarget().setMetricValue(metricName, value);
		}
	}
	
	/**
	 * The cache treats a sample as an increment by the sample value. In the event log a sample
	 * produces only the min, max and average entries, never Increment or TrackWatermark.
	 */
	public void addSample(String metricName, int sample) throws MetricException {
		
		if (!RealtimeMonitoring.isMonitoringEnabled()) {
			return;
		}
		
		MetricType metricType = this.validateMetric(metricName);
		
		if (metricGroupType.shouldWriteToEventLog()) {
			this.writeToEventLog(metricType, "addSample", sample);
		}
		
		if (metricGroupType.shouldStoreInRealtimeCache()) {
			this.getStatTarget().incrementMetric(metricName, sample);
		}
	}
	
	private MetricGroupType getRegisteredMetricGroupType(String type) {
		MetricGroupType monitoredType = MetricGroupTypeRegistry.getInstance().getMetricGroupType(type);
		//type must be registered else we don't know whether it's intended for cache, event log or both. 
		if (monitoredType == null) {
			throw new IllegalArgumentException("The MetricGroupType [" + type +"] is not registered. If you are constructing a new MetricGroup, construct with MetricGroupType, or register the MetricGroupType first, or define in entity store.");
		}
		return monitoredType;
	}
	
	private StatTarget createStatTarget(String name, MetricGroupType statTargetType, MetricGroup parent) {
		return createStatTarget(name, statTargetType, parent, false);
	}
	
	/**
	 * Resolves the parent's target first, which may create targets recursively up the chain, then
	 * asks the shared tree to find or create this one under it. Returns null while monitoring is
	 * off.
	 */
	private StatTarget createStatTarget(String name, MetricGroupType statTargetType, MetricGroup parent, boolean reading) {
		
		if (!RealtimeMonitoring.isMonitoringEnabled()) {
			return null; //the stat target is then created lazily in getStatTarget()
		}		
		
		StatTarget parentStatTarget = null;
		if (parent != null) {
			parentStatTarget = parent.getStatTarget();
		}
		return StatTargetTree.getInstance().findOrCreateStatTarget(name, statTargetType, parentStatTarget, reading);
	}
	
	/**
	 * Lazy path for groups built while monitoring was off or never given a target; once non-null,
	 * the target is kept for the life of this object.
	 */
	private StatTarget getStatTarget() {
		if (this.statTarget == null) {
			this.statTarget = createStatTarget(name, metricGroupType, parent);
		}
		return this.statTarget;
	}
	
	/**
	 * An unknown metric name, or a cache-stored type missing from the registry, gives an unchecked
	 * IllegalArgumentException; a disallowed calling method gives the checked MetricException.
	 */
	private MetricType validateMetric(String metricName) throws MetricException {
		if (metricGroupType.getMetricType(metricName) == null) {
			throw new IllegalArgumentException("MetricGroup [" + this.name + "] of type [" + metricGroupType.getName() + "] does not have a metric named [" + metricName + "]");
		}
		
		//If metricGroupType should be stored to realtime cache, check the metric group type is registered
		if(metricGroupType.shouldStoreInRealtimeCache() && MetricGroupTypeRegistry.getInstance().getMetricGroupType(metricGroupType.getName()) == null) {
			throw new IllegalArgumentException("MetricGroupType [" + this.name + "] of type [" + metricGroupType.getName() + "] does not have a metric named [" + metricName + "]");
		}
		
		MetricType metricType = metricGroupType.getMetricType(metricName);
		
		// Index 0 of the stack trace is getStackTrace and index 1 is validateMetric, so index 2 is
		// the public update method. The metric type can then reject API methods it does not allow.
		// Calling this from any other call depth would check the wrong method name.
		String callingMethodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		if(!metricType.isAllowedAPIMethod(callingMethodName)) {
			throw new MetricException("Cannot call method " + callingMethodName + "() for metric [" + metricName + "] on type [" + metricType.getClass().getName() + "].");
		}
		return metricType;
	}
	
	private void writeToEventLog(MetricType metricType, String operation, int value) {
		
		List<Map<String, Object>> metrics = this.getMetrics(metricType, operation, value);
		// An event is written only if at least one rule entry was built; for example, addSample on
		// a metric with no min, max or average name logs nothing.
		if (metrics != null && metrics.size() > 0) {
		    EventLoggers.get().log("type", "customMetric", "time", System.currentTimeMillis(), "metricGroup", this.getMetricGroup(), "metrics", metrics);
		}

	}
	
	private Map<String, List<String>> getMetricGroup() {
		Map<String, List<String>> mg = new HashMap<String, List<String>>();
		List<String> names = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		mg.put("names", names);
		mg.put("types", types);
		
		// Walks from this group up to the root, so index 0 of both lists is this group and the
		// last index is the root. A group "orders" under "api" gives names [orders, api], with the
		// types in the same order.
		MetricGroup current = this;
		while (current != null) {
			names.add(current.name);
			types.add(current.metricGroupType.getName());
			current = current.parent; 
		}
		return mg;
	}
	
	/**
	 * Example: a metric that tracks its current value and has a max name, updated by setValue with
	 * 7, gives two entries: TrackWatermark 7 under the metric's name and TrackMax 7 under the max
	 * name.
	 */
	private List<Map<String, Object>> getMetrics(MetricType metricType, String operation, int value) {
		List<Map<String, Object>> metrics = new ArrayList<Map<String, Object>>();
		
		if (metricType.getTrackCurrentValue()) {
			if (operation.equals("increment")) {
				metrics.add(this.getMetric("Increment", metricType.getName(), value));
			}else if (operation.equals("setValue")) {
				metrics.add(this.getMetric("TrackWatermark", metricType.getName(), value));
			}
		}
		if (metricType.getMinName() != null) {
			metrics.add(this.getMetric("TrackMin", metricType.getMinName(), value));
		}
		if (metricType.getMaxName() != null) {
			metrics.add(this.getMetric("TrackMax", metricType.getMaxName(), value));
		}
		if (metricType.getAvgName() != null) {
			metrics.add(this.getMetric("TrackAverage", metricType.getAvgName(), value));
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
