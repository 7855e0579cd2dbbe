/*
 * Wraps a statistics target created natively. It holds the handle returned at creation, its metric
 * group type and an optional parent, and builds a key from that parent chain.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.reporting.rtm.api.MetricGroupType;

public class StatTarget {
	private final MetricGroupType monitoredType;
	private final StatTarget parent;
	
	private final long cookie;
	
	private static native long createStatTarget(String name, String type, long parentCookie);
	private static native void renameStatTarget(long cookie, String type, String name);
	
	public native void incrementMetric(String name, long amount);
	public native void setMetricValue(String name, long amount);
	public native String getName();
	public native int getId();
	
	public StatTarget(String name, MetricGroupType monitoredType) {
		// Passes 0 as the parent cookie when there is no parent.
		this.cookie = createStatTarget(name, monitoredType.getName(), 0);
		this.monitoredType = monitoredType;
		this.parent = null;
	}
	public StatTarget(String name, MetricGroupType monitoredType, StatTarget parent) {
		this.cookie = createStatTarget(name, monitoredType.getName(), parent.cookie);
		this.monitoredType = monitoredType;
		this.parent = parent;
	}
	
	public void rename(String newName) {
		renameStatTarget(cookie, monitoredType.getName(), newName);
	}
	public MetricGroupType getMonitoredType() {
		return monitoredType;
	}
	public StatTarget getParent() {
		return parent;
	}
	/**
	 * Builds type:name, then appends / and the parent's key recursively; for example, Service:A
	 * under Group:G gives Service:A/Group:G.
	 */
	public String getKey() {
		StringBuffer key = new StringBuffer();
		key.append(monitoredType.getName());
		key.append(':');
		key.append(getName());
		if (parent != null) {
			key.append('/');
			key.append(parent.getKey());
		}
		
		return key.toString();
	}
}
