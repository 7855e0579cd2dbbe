/*
 * A MetricTrackValueRule whose only change is newMetric, which returns a MaxMetric; the
 * constructors pass their arguments to the superclass.
 */
package com.fenlefen.metrics.eventlog.rules;

import com.fenlefen.metrics.generator.cache.MaxMetric;
import com.fenlefen.metrics.generator.cache.Metric;

public class MetricTrackMaxRule extends MetricTrackValueRule {

    public MetricTrackMaxRule() {
        
    }
    
    public MetricTrackMaxRule(String metricName) {
        super(metricName);
    }
    
    public MetricTrackMaxRule(String metricName, String eventFieldName) {
        super(metricName, eventFieldName);
    }
    
    @Override
    public Metric newMetric(String name) {
        return new MaxMetric(name);
    }

}
