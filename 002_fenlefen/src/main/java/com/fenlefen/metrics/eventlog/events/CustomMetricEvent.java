/*
 * Turns a "customMetric" event, which carries its own group key and a list of named metric values,
 * into updates on one cached MetricGroup, and does so only when custom-metric processing is
 * switched on. Instead of using rules registered for its type, it builds a rule for each metric
 * from the "ruleType" the event names. It then passes that rule a minimal Event holding just the
 * metric's value.
 */
package com.fenlefen.metrics.eventlog.events;

import com.fenlefen.metrics.eventlog.reader.EventWindow;
import com.fenlefen.metrics.eventlog.rules.MetricGroupKeyRule;
import com.fenlefen.metrics.eventlog.rules.MetricRule;
import com.fenlefen.metrics.eventlog.rules.MetricRuleException;
import com.fenlefen.metrics.eventlog.rules.MetricRuleFactory;
import com.fenlefen.metrics.generator.MetricsGenerator;
import com.fenlefen.metrics.generator.cache.MetricGroup;
import com.fenlefen.metrics.generator.cache.MetricGroupKey;
import com.fenlefen.metrics.generator.cache.MetricsCache;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomMetricEvent extends Event {
    public CustomMetricEvent(Map<String, Object> eventFields) {
        super(eventFields);
    }

    @Override
    public void process(EventWindow eventWindow, MetricsCache cache) {
        if ( ! MetricsGenerator.processCustomMetrics() )
            return;

        // {"type":"customMetric",
        // "metricGroup":{"types":["serviceName","operationName"],"names":["authResult1","POST"]},
        // "metrics":[{"metric":"met1","value":33,"ruleType":"numerical_incremental"},{"metric":"met2","value":44,"ruleType":"numerical_incremental"}]}

        // metricGroup
        @SuppressWarnings("unchecked")
        Map<String, List<String>> metricGroup = (Map<String, List<String>>) getEventField("metricGroup");
        // The group key is built directly from the parallel "types" and "names" lists in the
        // event, rather than from configured key rules.
        MetricGroupKey mgk = MetricGroupKeyRule.getMetricGroupKey(metricGroup.get("types"), metricGroup.get("names"), null, 0);
        // One MetricGroup is looked up for the whole event, and every metric in the list updates
        // that same group.
        MetricGroup mg = cache.get(mgk);

        // metrics
        List<Map<String, Object>> metrics = (List<Map<String, Object>>) getEventField("metrics");
        for (Map<String, Object> metric : metrics) {
            String metricName = (String) metric.get("metric");
            String metricRuleType = (String) metric.get("ruleType");

            MetricRule metricRule = MetricRuleFactory.createMetricRule(metricRuleType, metricName);
            // When the factory yields no rule for a metric, the method returns at once, so the
            // remaining metrics in the same event are not processed either.
            if (metricRule == null)
                return;

            // Convert metric event to standard Event object (that contains a "value" field) in order to
            // process
            Map<String, Object> eventMap = new HashMap<>();
            // The wrapper Event has only a "value" field, so its type is null and no sub-events or
            // type rules apply to it.
            eventMap.put("value", metric.get("value"));

            try {
                metricRule.process(mg, new Event(eventMap));
            } catch (MetricRuleException e) {
                // A rule failure is logged and the loop moves on to the next metric.
                Trace.error(e);
            }
        }
    }
}
