package com.fenlefen.reporting.rtm.jmx;

import java.util.HashMap;
import java.util.List;

/**
 * MBean for getting metric data
 */
public interface MetricsMBean {

	/**
	 * Get total metric values for a group.
	 * @param groupName
	 * @param groupType
	 */
	HashMap<String, Object> getMetricGroupTotals(String groupName, String groupType);
	
	/**
	 * Get total metric values for a group ID
	 * @param groupId
	 */
	HashMap<String, Object> getMetricGroupTotals(Integer groupId);
	
	/**
	 * Get total metrics for all groups.
	 */
	List<HashMap<String, Object>> getAllMetricGroupTotals();
	
	
	/**
	 * Get list of metric values for a particular group within a time window 
	 * @param groupName
	 * @param groupType
	 * @param twTypeId
	 */
	List<HashMap<String, Object>> 
	getMetricGroupTimeWindows(String groupName, String groupType, Integer twTypeId);

	/**
	 * Get list of metric values for a particular group ID within a time window 
	 * @param groupId
	 * @param twTypeId
	 */
	List<HashMap<String, Object>> 
	getMetricGroupTimeWindows(Integer groupId, Integer twTypeId);
	
	
}
