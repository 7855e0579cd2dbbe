/*
 * Counts events into a counter metric, adding the integer value of a named field when the event
 * carries it and one otherwise.
 */
package com.fenlefen.metrics.eventlog.rules;

import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.metrics.generator.cache.CounterMetric;
import com.fenlefen.metrics.generator.cache.Metric;
import com.fenlefen.metrics.generator.cache.MetricGroup;

public class MetricIncrementRule extends MetricRule {

    public MetricIncrementRule() {
        
    }
    
    public MetricIncrementRule(String metricName) {
        this.metricName = metricName;
    }
    
    public MetricIncrementRule(String metricName, String eventFieldName) {
        this.metricName = metricName;
        this.eventFieldName = eventFieldName;
    }
    
    @Override
    public void process(MetricGroup mg, Event event) throws MetricRuleException {
        // The field is checked for presence first, so a missing field or a rule with no field name
        // adds one. MetricRuleFactory sets the field name to "value".
        if (eventFieldName != null && getValueFromEvent(event, eventFieldName) != null) {
            int value = getIntegerValueFromEvent(event, eventFieldName);
            mg.getMetric(metricName, this).increment(value);
        } else {
            mg.getMetric(metricName, this).increment();
        }
    }

    @Override
    public Metric newMetric(String name) {
        return new CounterMetric(name);
    }

}
