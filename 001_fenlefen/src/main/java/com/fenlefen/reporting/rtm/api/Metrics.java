/*
 * Static entry points for reading metric totals, time windows, events and group lists. Most are
 * native, so their results come from code outside Java; the Java overloads only turn a MetricGroup
 * into its id or forward to private natives.
 */
package com.fenlefen.reporting.rtm.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Metrics {

    public static HashMap<String, Object> getMetricGroupTotals(MetricGroup metricGroup) {
	// getId needs a stat target, so the group must be able to get one; with realtime monitoring
	// off, getStatTarget yields null and this throws NullPointerException.
	return getMetricGroupTotals(metricGroup.getId());
    }

    public native static HashMap<String, Object> getMetricGroupTotals(int mgxId);

    public native static HashMap<String, Object> getMetricGroupTotals(String metricGroupType, String metricGroup);

    public native static List<HashMap<String, Object>> getMetricGroupTimeWindows(String metricGroupType, String metricGroup, int timeWindow);

    public static List<HashMap<String, Object>> getMetricGroupTimeWindows(MetricGroup metricGroup, int timeWindow) {
	// The int id widens to the long-id native overload.
	return getMetricGroupTimeWindows(metricGroup.getId(), timeWindow);
    }

    public native static List<HashMap<String, Object>> getMetricGroupTimeWindows(long mgxId, int timeWindow);

    public native static List<HashMap<String, Object>> getAllMetricGroupTotals();

    public native static Collection<Map<String, Object>> getEvents(String eventType);

    public static List<Map<String, Object>> getGroupTotals(int timeWindow, String metricGroupType,
            String filterRegex) {
        // timeWindow is passed through as the native's timePeriod argument.
        return getGroupTotalsN(timeWindow, metricGroupType, filterRegex);
    }
    
    public static Iterable<String> listGroups(String metricGroupType) {
        return listGroupsN(metricGroupType);
    }

    private native static Iterable<String> listGroupsN(String metricGroupType);

    private native static List<Map<String, Object>> getGroupTotalsN(int timePeriod,
    		String metricGroupType, String filterRegex);
}
