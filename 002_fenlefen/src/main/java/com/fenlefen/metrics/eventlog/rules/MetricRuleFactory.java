/*
 * Creates a rule by reflection from a type name. For example, "TrackMax" resolves to
 * MetricTrackMaxRule in this package, which is built through its no-argument constructor with its
 * event field set to "value". A failure to find or construct the class is logged and returns null.
 */
package com.fenlefen.metrics.eventlog.rules;

import com.fenlefen.trace.Trace;

public class MetricRuleFactory {
    
    public static MetricRule createMetricRule(String metricRuleType, String metricName) {
        
        try {
            String metricRuleClass = MetricRuleFactory.class.getPackage().getName()
                    + ".Metric" + metricRuleType + "Rule";
            Class<?> metricRuleClazz = Class.forName(metricRuleClass);
            MetricRule metricRuleObj = (MetricRule)metricRuleClazz.newInstance();
            metricRuleObj.setMetricName(metricName);
            metricRuleObj.setEventFieldName("value");
            return metricRuleObj;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            Trace.error(e);
            return null;
        }
        
    }

}
