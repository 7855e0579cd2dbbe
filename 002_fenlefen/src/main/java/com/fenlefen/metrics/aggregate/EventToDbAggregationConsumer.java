package com.fenlefen.metrics.aggregate;

import com.fenlefen.metrics.eventlog.reader.EventWindow;
import com.fenlefen.metrics.generator.InProgressTimeWindows;
import com.fenlefen.metrics.generator.MetricsDatabaseManager;

/**
 * Notified after an event window's data reaches the database, so dependent aggregations can run.
 */
public interface EventToDbAggregationConsumer {
    /**
     * Gets fired whenever a time window aggregation into the db
     * ends.
     * 
     * @param eventWindow
     * @param inProgressTimeWindows
     * @param mgr
     * @return Indicates whether a new time window aggegation was just done
     */
    boolean endEventToDbAggregation(EventWindow eventWindow, InProgressTimeWindows inProgressTimeWindows, MetricsDatabaseManager mgr);
}
