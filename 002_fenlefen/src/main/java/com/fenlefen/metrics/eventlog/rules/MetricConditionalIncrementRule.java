/*
 * Counts the events whose named field equals a configured string, incrementing the group's counter
 * metric for each match.
 */
package com.fenlefen.metrics.eventlog.rules;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.metrics.generator.cache.CounterMetric;
import com.fenlefen.metrics.generator.cache.Metric;
import com.fenlefen.metrics.generator.cache.MetricGroup;

public class MetricConditionalIncrementRule extends MetricRule {

    private String eventFieldValue;
    
    public MetricConditionalIncrementRule() {
        
    }
    
    public MetricConditionalIncrementRule(String metricName, String eventFieldName, String eventFieldValue) {
        super(metricName);
        this.eventFieldName = eventFieldName;
        this.eventFieldValue = eventFieldValue;
    }
    
    @Override
    public void configure(EntityStore es, Entity object) {
        super.configure(es, object);
        // The superclass reads metricName and eventFieldName; this adds the value to match.
        eventFieldValue = object.getStringValue("eventFieldValue");
    }

    @Override
    public void process(MetricGroup mg, Event event) throws MetricRuleException {
        // A missing field throws MetricRuleException instead of counting as a mismatch. Because
        // equals is called on the configured value, it must be set before process runs.
        String value = getStringValueFromEvent(event, eventFieldName);
        if (eventFieldValue.equals(value)) {
            mg.getMetric(metricName, this).increment();
        }
    }

    @Override
    public Metric newMetric(String name) {
        return new CounterMetric(name);
    }

}
