/*
 * Abstract rule that, for each processed event, reads an integer from the configured event field
 * and passes it to setValue on the group's metric named by metricName. How that value combines
 * with earlier ones is left to the Metric class in use.
 */
package com.fenlefen.metrics.eventlog.rules;

import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.metrics.generator.cache.Metric;
import com.fenlefen.metrics.generator.cache.MetricGroup;

public abstract class MetricTrackValueRule extends MetricRule 
{	
	public MetricTrackValueRule()
	{
	}
	
	public MetricTrackValueRule(String metricName)
	{
		super(metricName);
	}
	
	public MetricTrackValueRule(String metricName, String eventFieldName)
	{
		super(metricName, eventFieldName);
	}
	
	@Override
	public void process(MetricGroup mg, Event event) throws MetricRuleException 
	{
		int value = getIntegerValueFromEvent(event, eventFieldName);		
		Metric metric = mg.getMetric(metricName, this);
		metric.setValue(value);
	}
}
