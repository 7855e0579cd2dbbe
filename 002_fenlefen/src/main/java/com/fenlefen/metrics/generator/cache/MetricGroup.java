/*
 * Holds one group's metrics by name under a MetricGroupKey. getMetric creates a missing metric
 * through the supplied MetricRule and stores it, so later lookups for that name reuse the same
 * object.
 */
package com.fenlefen.metrics.generator.cache;

import com.fenlefen.metrics.eventlog.rules.MetricRule;

import java.util.HashMap;
import java.util.Map;

public class MetricGroup {
	public MetricGroupKey key;
	public Map<String, Metric> metrics = new HashMap<String, Metric>();
	
	public MetricGroup(MetricGroupKey key) {
		this.key = key;
	}
	
	public MetricGroupKey getKey() {
		return key;
	}

	/**
	 * The rule is used only when the name is absent, so a null rule fails with
	 * NullPointerException only on that first lookup.
	 */
	public Metric getMetric(String metricName, MetricRule rule) {
		Metric metric = metrics.get(metricName);
		if (metric == null) {
			metric = rule.newMetric(metricName);
			putMetric(metricName, metric);
		}
		return metric;
	}
	
	/**
	 * Replaces any metric already stored under the same name.
	 */
	public void putMetric(String metricName, Metric metric) {
		metrics.put(metricName, metric);
	}
	
	public Map<String, Metric> getMetrics() {
		return metrics;
	}
}
