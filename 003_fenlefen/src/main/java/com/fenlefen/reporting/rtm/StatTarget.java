/*
 * Java handle for a native metrics node, identified by the cookie that makeNativeProxy returns.
 * The constructor that takes a parent passes the parent's cookie, so targets form a tree on the
 * native side. Metric updates, name and id all go to native code, and getKey builds a composite
 * key from this target up to the root.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.reporting.rtm.api.MetricGroupType;

public class StatTarget {
	private MetricGroupType monitoredType;
	private StatTarget parent;
	/**
	 * Root targets pass 0 as the parent cookie.
	 */
	private long cookie;
	
	public StatTarget(String name, MetricGroupType monitoredType) {
		this.cookie = makeNativeProxy(name, monitoredType, 0);
		this.monitoredType = monitoredType;
	}
	
	public StatTarget(String name, MetricGroupType monitoredType, StatTarget parent) {
		// parent must be non-null, since reading its cookie would throw NullPointerException.
		this.cookie = makeNativeProxy(name, monitoredType, parent.cookie);
		this.monitoredType = monitoredType;
		this.parent = parent;
	}
	
	public static native long makeNativeProxy(String name, MetricGroupType monitoredType, 
			long parentCookie);

	
	public native void incrementMetric(String metricName, int amount);
	
	public native void setMetricValue(String metricName, int value);
	
	public native String getName();
	
	public native int getId();

	public MetricGroupType getMonitoredType() {
		return monitoredType;
	}
	
	public StatTarget getParent() {
		return parent;
	}
	
	/**
	 * Built leaf first: a target of type Service named A whose parent is of type Client named B
	 * gives "Service:A/Client:B", and each further ancestor adds another slash-separated part.
	 */
	public String getKey() {
		StringBuffer key = new StringBuffer();
		key.append(monitoredType.getName());
		key.append(':');
		key.append(getName());
		if (getParent() != null) {
			key.append('/');
			key.append(getParent().getKey());
		}
		return key.toString();
	}
	
}
