package com.fenlefen.reporting.rtm.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts samples into named ranges. Only addSample is allowed.
 */
public class MetricTypeRangeCount extends MetricType {
    private MetricRange[] metricRanges;

    /**
     * Leaves metricRanges null. Ranges must be set before getMetricNameForValue or getMetricNames
     * is called.
     */
    public MetricTypeRangeCount(String name) {
	super(name, null, null, null, null, true, true);
	// Set the methods that we are allowed to call for this MetricType
	setAllowedApiMethods();
    }

    public MetricTypeRangeCount(String name, MetricRange[] metricRanges) {
	this(name);
	this.metricRanges = metricRanges;
	// Set the methods that we are allowed to call for this MetricType
	setAllowedApiMethods();
    }

    public MetricTypeRangeCount(String name, String minName, String maxName, String avgName, String avgCountName,
	    boolean trackCurrentValue, boolean resetOnNewTimeWindow, MetricRange[] metricRanges) {
	super(name, minName, maxName, avgName, avgCountName, trackCurrentValue, resetOnNewTimeWindow);
	this.metricRanges = metricRanges;
	// Set the methods that we are allowed to call for this MetricType
	setAllowedApiMethods();
    }

    /**
     * The first range in array order that contains the value wins. Returns null when none does.
     */
    public String getMetricNameForValue(int value) {
	for (int i = 0; i < metricRanges.length; i++) {
	    if (metricRanges[i].withinRange(value)) {
		return metricRanges[i].getName();
	    }
	}
	return null;
    }

    public void setRanges(MetricRange[] ranges) {
	this.metricRanges = ranges;
    }

    public MetricRange[] getRanges() {
	return this.metricRanges;
    }

    @Override
    public List<String> getMetricNames() {
	List<String> names = new ArrayList<String>();
	for (int i = 0; i < metricRanges.length; i++) {
	    names.add(metricRanges[i].getName());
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
    
    private void setAllowedApiMethods() {
	allowedApiMethods.add("addSample");
    }
}
