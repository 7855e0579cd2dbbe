package com.fenlefen.reporting.rtm.api;

import com.fenlefen.reporting.rtm.MetricsMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

// This class maintains a registry of all known MetricGroupTypes. Additional
// types can be manually added at runtime.
public class MetricGroupTypeRegistry {

	private static MetricGroupTypeRegistry instance;
	private Map<String, MetricGroupType> allMetricGroupTypes = new HashMap<String, MetricGroupType>();
	private Map<String, MetricType> allMetricTypes = new HashMap<String, MetricType>();

	private MetricGroupTypeRegistry() { }

	public static synchronized MetricGroupTypeRegistry getInstance() {
		if (instance == null) {
			instance = new MetricGroupTypeRegistry();
		}
		return instance;
	}
	
	public MetricType getMetricType(String name)
	{
	  synchronized (allMetricGroupTypes) {
	    // allMetricTypes is guarded by the allMetricGroupTypes lock.
	    return allMetricTypes.get(name);
	  }
	}

	public Collection<MetricGroupType> getAllMetricGroupTypes() 
	{
		// A snapshot, copied under the lock.
		synchronized (allMetricGroupTypes) {
			return new ArrayList<MetricGroupType>(allMetricGroupTypes.values());
		}
	}

	public MetricGroupType getMetricGroupType(String name) 
	{
	  synchronized (allMetricGroupTypes) {
	    return allMetricGroupTypes.get(name);
	  }
	}

	// Lets a client register a metric group type that is not yet known.
	// Types that are already registered are left unchanged.
	public void registerMetricGroupType(MetricGroupType type) 
	{
		synchronized (allMetricGroupTypes) {
			// The first registration of a name wins.
			if (allMetricGroupTypes.get(type.getName()) != null)
				return;
			allMetricGroupTypes.put(type.getName(), type);
			// Metric types from all groups share one map by name, so a later one with the same
			// name overwrites.
			allMetricTypes.putAll(type.getMetricTypes());

			// Register the MG Type in Metrics metadata
			MetricsMetadata.register(type);
		}
	}
}
