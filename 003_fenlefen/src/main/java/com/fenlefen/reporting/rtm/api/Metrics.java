/*
 * Static access to metric totals and time windows kept by native code. The two Java methods
 * resolve a MetricGroup to its id and pass it to the matching native overload.
 */
package com.fenlefen.reporting.rtm.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Metrics {

	public static HashMap<String, Object> getMetricGroupTotals(MetricGroup metricGroup)
	{
		return getMetricGroupTotals(metricGroup.getId());
	}

	public static List<HashMap<String, Object>> getMetricGroupTimeWindows(MetricGroup metricGroup, int twTypeId)
	{
		// The int id widens to long, so this picks the (long, int) native overload.
		return getMetricGroupTimeWindows(metricGroup.getId(), twTypeId);
	}

	//native
	public native static List<HashMap<String, Object>> getAllMetricGroupTotals();
	/**
	 * Overloads look up a group either by numeric id or by type name and group name.
	 */
	public native static HashMap<String, Object> getMetricGroupTotals(int metricGroupId);
	public native static HashMap<String, Object> getMetricGroupTotals(String metricGroupType, String metricGroupName);
	public native static List<HashMap<String, Object>> getMetricGroupTimeWindows(String metricGroupType, String metricGroupName, int twTypeId);
	public native static List<HashMap<String, Object>> getMetricGroupTimeWindows(long metricGroupId, int twTypeId);
  public native static Collection<Map<String, Object>> getEvents(String source);

}
