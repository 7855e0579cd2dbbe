/*
 * A MetricTrackValueRule whose only change is newMetric, which returns a MinMetric; the
 * constructors pass their arguments to the superclass.
 */
package com.fenlefen.metrics.eventlog.rules;

import com.fenlefen.metrics.generator.cache.Metric;
import com.fenlefen.metrics.generator.cache.MinMetric;

public class MetricTrackMinRule extends MetricTrackValueRule {

    public MetricTrackMinRule() {
        
    }
    
    public MetricTrackMinRule(String metricName) {
        super(metricName);
    }
    
    public MetricTrackMinRule(String metricName, String eventFieldName) {
        super(metricName, eventFieldName);
    }
    
    @Override
    public Metric newMetric(String name) {
        return new MinMetric(name);
    }

}
