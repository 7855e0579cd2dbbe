/*
 * Base class for rules that update one named metric of a MetricGroup from each event. Each
 * subclass passes itself to MetricGroup.getMetric in process and chooses the metric's kind in
 * newMetric. The helpers here read event fields, and configure loads metricName and eventFieldName
 * from an entity's string values.
 */
package com.fenlefen.metrics.eventlog.rules;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.metrics.generator.cache.Metric;
import com.fenlefen.metrics.generator.cache.MetricGroup;

public abstract class MetricRule {
    
    protected String metricName;
    protected String eventFieldName;
    
    public MetricRule() {

    }

    public MetricRule(String metricName) {
        this.metricName = metricName;
    }
    
    public MetricRule(String metricName, String eventFieldName) {
        this.metricName = metricName;
        this.eventFieldName = eventFieldName;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public void configure(EntityStore es, Entity object) {
        this.metricName = object.getStringValue("metricName");
        this.eventFieldName = object.getStringValue("eventFieldName");
    }
    
    public void setEventFieldName(String eventFieldName) {
        this.eventFieldName = eventFieldName;
    }

    public abstract void process(MetricGroup mg, Event event) throws MetricRuleException;
    public abstract Metric newMetric(String name);
    
    /**
     * The cast throws ClassCastException for a value that is not a String; a missing value throws
     * MetricRuleException naming the field.
     */
    protected String getStringValueFromEvent(Event event, String eventFieldName) throws MetricRuleException {
        String value = (String)getValueFromEvent(event, eventFieldName);
        if (value == null) {
            throw new MetricRuleException("No value for event log field '" + eventFieldName + "'.");
        }
        return value;
    }
    
    protected int getIntegerValueFromEvent(Event event, String eventFieldName) throws MetricRuleException {
        // The cast unboxes the value, so the field must hold an Integer.
        return (int)getValueFromEvent(event, eventFieldName);
    }
    
    protected Object getValueFromEvent(Event event, String eventFieldName) {
        return event.getEventField(eventFieldName);
    }
    
}
