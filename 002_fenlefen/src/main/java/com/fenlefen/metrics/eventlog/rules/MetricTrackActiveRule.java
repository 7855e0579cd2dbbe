/*
 * Tracks a metric as active without reading any event field. process only calls getMetric and
 * changes nothing on the returned ActiveMetric. configure overrides the base version to read only
 * metricName, so eventFieldName keeps whatever it held.
 */
package com.fenlefen.metrics.eventlog.rules;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.metrics.generator.cache.ActiveMetric;
import com.fenlefen.metrics.generator.cache.Metric;
import com.fenlefen.metrics.generator.cache.MetricGroup;

public class MetricTrackActiveRule extends MetricRule {

    public MetricTrackActiveRule() {
        
    }
    
    public MetricTrackActiveRule(String metricName) {
        super(metricName);
    }
    
    @Override
    public void configure(EntityStore es, Entity object) {
        this.metricName = object.getStringValue("metricName");
    }

    @Override
    public void process(MetricGroup mg, Event event) throws MetricRuleException {
        mg.getMetric(metricName, this);
    }

    @Override
    public Metric newMetric(String name) {
        return new ActiveMetric(name);
    }

}
