/*
 * Checked exception a rule throws when an event lacks a field it needs.
 */
package com.fenlefen.metrics.eventlog.rules;

public class MetricRuleException extends Exception {

    public MetricRuleException(String message) {
        super(message);
    }
    
}
