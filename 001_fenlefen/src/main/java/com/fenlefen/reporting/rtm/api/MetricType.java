/*
 * Base for a metric definition: the main metric name, optional min, max and average aggregate
 * names, and the API method names allowed to update it. Subclasses fill allowedApiMethods in their
 * constructors, and MetricGroup checks the calling method's name against it before each update.
 * getMetricNames gives the names a MetricGroupType uses to detect clashes between types.
 */
package com.fenlefen.reporting.rtm.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MetricType {
    // Name and allowed API calls
    protected String name;
    /**
     * Empty here; MetricTypeValue adds increment and setValue, and MetricTypeRangeCount adds
     * addSample.
     */
    protected List<String> allowedApiMethods = new ArrayList<String>();

    // Aggregates (computed from main value)
    protected String minName;
    protected String maxName;
    protected String avgName;
    protected String avgCountName;

    // Default property values
    protected boolean trackCurrentValue;
    protected boolean resetOnNewTimeWindow = true;

    /**
     * This constructor leaves trackCurrentValue false and resetOnNewTimeWindow true.
     */
    public MetricType(String name) {
	this.name = name;
    }

    public MetricType(String name, String minName, String maxName, String avgName, String avgCountName,
	    boolean trackCurrentValue, boolean resetOnNewTimeWindow) {
	this(name);
	this.minName = minName;
	this.maxName = maxName;
	this.avgName = avgName;
	this.avgCountName = avgCountName;
	this.trackCurrentValue = trackCurrentValue;
	this.resetOnNewTimeWindow = resetOnNewTimeWindow;
    }

    public String getName() {
	return this.name;
    }
    public void setMinName(String name) {
	this.minName = name;
    }

    public void setMaxName(String name) {
	this.maxName = name;
    }
    public void setAvgName(String name) {
	this.avgName = name;
    }

    public void setAvgCountName(String name) {
	this.avgCountName = name;
    }

    public boolean hasAggregates() {
	// avgCountName is not considered; only a min, max or average name counts as an aggregate.
	return (this.minName != null || this.maxName != null || this.avgName != null);
    }

    public void setTrackCurrentValue(boolean trackCurrentValue) {
	this.trackCurrentValue = trackCurrentValue;
    }

    public void setResetOnNewTimeWindow(boolean resetOnNewTimeWindow){
	this.resetOnNewTimeWindow= resetOnNewTimeWindow;
    }
    public String getMinName() {
	return minName;
    }

    public String getMaxName() {
	return maxName;
    }

    public String getAvgName() {
	return avgName;
    }

    public String getAvgCountName() {
	return avgCountName;
    }

    public boolean getTrackCurrentValue() {
	return trackCurrentValue;
    }

    public boolean getResetOnNewTimeWindow(){
	return resetOnNewTimeWindow;
    }
    public List<String> getMetricNames() {
	List<String> names = new ArrayList<String>();
	// The main name is listed only when its current value is tracked. Example: name "latency",
	// trackCurrentValue false, maxName "latencyMax" gives just ["latencyMax"].
	if (trackCurrentValue) {
	    names.add(name);
	}
	if (minName != null) {
	    names.add(minName);
	}
	if (maxName != null) {
	    names.add(maxName);
	}
	if (avgName != null) {
	    names.add(avgName);
	}
	return names;
    }

    public boolean isAllowedAPIMethod(String methodName) {
	return allowedApiMethods.contains(methodName);
    }

    public Map<String, Object> getMetricTypeDetailsAsMap() {
	Map<String, Object> map = new HashMap<String, Object>();
	// Unset aggregate names are stored as null values, which HashMap accepts.
	map.put("name", name);
	map.put("minName", minName);
	map.put("maxName", maxName);
	map.put("avgName", avgName);
	map.put("trackCurrentValue", trackCurrentValue);
	return map;
    }
}
