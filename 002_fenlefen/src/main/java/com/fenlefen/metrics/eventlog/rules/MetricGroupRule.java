/*
 * Pairs one key rule, which chooses an event's metric group, with the metric rules applied in that
 * group, and returns the same references it was given.
 */
package com.fenlefen.metrics.eventlog.rules;

import java.util.List;

public class MetricGroupRule {
    
    private MetricGroupKeyRule metricGroupKeyRule;
    private List<MetricRule> metricRules;
    
    public MetricGroupRule(
            MetricGroupKeyRule metricGroupKeyRule,
            List<MetricRule> metricRules) {
        this.metricGroupKeyRule = metricGroupKeyRule;
        this.metricRules = metricRules;
    }

    public MetricGroupKeyRule getMetricGroupKeyRule() {
        return metricGroupKeyRule;
    }

    public List<MetricRule> getMetricRules() {
        return metricRules;
    }

}
