/*
 * Processes a "transaction" event with the normal type-rule and sub-event handling first. When
 * custom message attributes are enabled, it then passes the correlation id, the "customMsgAtts"
 * map, the event window start in milliseconds and the service id to the metrics database manager.
 */
package com.fenlefen.metrics.eventlog.events;

import com.fenlefen.metrics.eventlog.reader.EventWindow;
import com.fenlefen.metrics.generator.MetricsDatabaseManager;
import com.fenlefen.metrics.generator.MetricsGenerator;
import com.fenlefen.metrics.generator.cache.MetricsCache;

import java.util.Map;

public class TransactionEvent extends Event {
    public TransactionEvent(Map<String, Object> eventFields) {
        super(eventFields);
    }

    @Override
    public void process(EventWindow eventWindow, MetricsCache cache) {
        super.process(eventWindow, cache);

        if ( MetricsGenerator.processCustomMessageAttributes() ) {
            MetricsDatabaseManager mgr = MetricsGenerator.getMetricsDatabaseManager();

            mgr.processCustomMessageAttributes(getStringEventField("correlationId"), (Map)getEventField("customMsgAtts"),
                    eventWindow.startTime.getTime(), eventWindow.serviceId);
        }
    }
}
