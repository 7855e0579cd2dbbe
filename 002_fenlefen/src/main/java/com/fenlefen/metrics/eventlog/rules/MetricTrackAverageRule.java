/*
 * A MetricTrackValueRule whose only change is newMetric, which returns an AverageMetric; the
 * constructors pass their arguments to the superclass.
 */
package com.fenlefen.metrics.eventlog.rules;

import com.fenlefen.metrics.generator.cache.AverageMetric;
import com.fenlefen.metrics.generator.cache.Metric;

public class MetricTrackAverageRule extends MetricTrackValueRule {

    public MetricTrackAverageRule() {
        
    }
    
    public MetricTrackAverageRule(String metricName) {
        super(metricName);
    }
    
    public MetricTrackAverageRule(String metricName, String eventFieldName) {
        super(metricName, eventFieldName);
    }
    
    @Override
    public Metric newMetric(String name) {
        return new AverageMetric(name);
    }

}
