/*
 * Reuses the inherited event processing unchanged and overrides newMetric so that it returns a
 * WatermarkMetric for the given name.
 */
package com.fenlefen.metrics.eventlog.rules;

import com.fenlefen.metrics.generator.cache.Metric;
import com.fenlefen.metrics.generator.cache.WatermarkMetric;

public class MetricTrackWatermarkRule extends MetricTrackValueRule 
{	
	public MetricTrackWatermarkRule()
	{
	}
	
	public MetricTrackWatermarkRule(String metricName)
	{
		super(metricName);
	}
	
	public MetricTrackWatermarkRule(String metricName, String eventFieldName)
	{
		super(metricName, eventFieldName);
	}
	
	@Override
	public Metric newMetric(String name)
	{
		return new WatermarkMetric(name);
	}
	
}
