/*
 * Exposes metric group totals and time-window data as a JMX MBean by forwarding each call to the
 * matching static method of the api Metrics class. The native RtMonitoring library is loaded once,
 * when this class is initialised.
 */
package com.fenlefen.reporting.rtm.jmx;

import java.util.HashMap;
import java.util.List;

public class Metrics implements MetricsMBean {

	static { 
		// Runs once at class initialisation; if the library cannot be found, System.loadLibrary
		// throws UnsatisfiedLinkError and the class fails to initialise.
		System.loadLibrary("RtMonitoring"); 
	}	


	@Override
	public HashMap<String, Object> getMetricGroupTotals(
			String groupName, String groupType) {
		// The api method takes the type first, so the two arguments are passed in the reverse of
		// this method's order.
		return com.fenlefen.reporting.rtm.api.Metrics.getMetricGroupTotals(groupType, groupName);
	}

	@Override
	public HashMap<String, Object> getMetricGroupTotals(Integer groupId) {
		return com.fenlefen.reporting.rtm.api.Metrics.getMetricGroupTotals(groupId);
	}

	@Override
	public List<HashMap<String, Object>> getAllMetricGroupTotals(){
		return com.fenlefen.reporting.rtm.api.Metrics.getAllMetricGroupTotals();
	}

	@Override
	public List<HashMap<String, Object>> getMetricGroupTimeWindows(String groupName, String groupType, Integer twTypeId) {
		// The same reversal applies here: type, then name, then the time-window type id.
		return com.fenlefen.reporting.rtm.api.Metrics.getMetricGroupTimeWindows(groupType, groupName, twTypeId);
	}

	@Override
	public List<HashMap<String, Object>> getMetricGroupTimeWindows(Integer groupId, Integer twTypeId) {
		return com.fenlefen.reporting.rtm.api.Metrics.getMetricGroupTimeWindows(groupId, twTypeId);
	}

}
