package com.fenlefen.metrics.generator;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The ids of the metric group types and metric types known to the metrics database, by name.
 */
public class DatabaseMetricTypesCache 
{
	Map<String, Integer> metricGroupTypesStringToID = new HashMap<String, Integer>();
	Map<Integer, String> metricGroupTypesIDToString = new HashMap<Integer, String>();
	Map<String, Integer> metricTypes = new HashMap<String, Integer>();

	/**
	 * Reloads every lookup from the metric_group_types and metric_types tables.
	 */
	void initialize(MetricsDatabaseManager mgr) throws SQLException
	{
		Map<String, Integer> groupTypes = mgr.getMetricGroupTypesDao().selectAll();
		Map<String, Integer> types = mgr.getMetricTypesDao().selectAll();
		
		metricGroupTypesStringToID.clear();
		metricGroupTypesIDToString.clear();
		for (Map.Entry<String, Integer> entry : groupTypes.entrySet())
		{
			metricGroupTypesStringToID.put(entry.getKey(), entry.getValue());
			metricGroupTypesIDToString.put(entry.getValue(), entry.getKey());
		}
		metricTypes.clear();
		metricTypes.putAll(types);
	}
}
