/*
 * Rolls metrics stored at one window size (the "from" size) up into a larger one (the "to" size)
 * for each service, once the database has finished writing an event window. For each finished
 * event window, it first lists any "to" windows that were skipped since the last recorded one. It
 * adds the current "to" window only when the event window is the one that closes it, and then
 * waits until no "from" windows for that service are still in progress there. Each listed window
 * is handed to MetricsDatabaseManager.aggregateTimeWindowData, and progress is kept per service in
 * an InstanceAggregations object that is loaded from a JSON file at construction and saved after
 * any work.
 */
package com.fenlefen.metrics.aggregate;

import com.fenlefen.common.Config;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.metrics.eventlog.Utils;
import com.fenlefen.metrics.eventlog.reader.EventWindow;
import com.fenlefen.metrics.eventlog.reader.TimeWindow;
import com.fenlefen.metrics.generator.InProgressTimeWindows;
import com.fenlefen.metrics.generator.MetricsDatabaseManager;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MetricsTimeWindowAggregator implements EventToDbAggregationConsumer {
    private TimeWindow.TimeWindowUnitType fromTimeWindowUnitType;
    private int fromTimeWindowUnitValue;
    private TimeWindow.TimeWindowUnitType toTimeWindowUnitType;
    private int toTimeWindowUnit;
    private String fromTimeWindowName;
    private String toTimeWindowName;
    private String instanceAggregationsFilename;
    /**
     * The per-service record of the last completed "to" window; it is filled by
     * loadInstanceAggregations() in the constructor and rewritten to disk after each call that
     * aggregates something.
     */
    private InstanceAggregations instanceAggregations;

    public MetricsTimeWindowAggregator(TimeWindow.TimeWindowUnitType fromTimeWindowUnitType, int fromTimeWindowUnit, TimeWindow.TimeWindowUnitType toTimeWindowUnitType, int toTimeWindowUnit) {
        this.fromTimeWindowUnitType = fromTimeWindowUnitType;
        this.fromTimeWindowUnitValue = fromTimeWindowUnit;
        // The names have the form "<count>-<lower-case unit type name>"; for a unit type named
        // MINUTE, a 1-minute source and a 15-minute target give "1-minute" and "15-minute". They
        // are passed to the database manager and also build the state file name, here
        // "1-minute-to-15-minute-aggregations.json".
        this.fromTimeWindowName = fromTimeWindowUnit + "-" + fromTimeWindowUnitType.name().toLowerCase();
        this.toTimeWindowUnitType = toTimeWindowUnitType;
        this.toTimeWindowUnit = toTimeWindowUnit;
        this.toTimeWindowName = toTimeWindowUnit + "-" + toTimeWindowUnitType.name().toLowerCase();
        this.instanceAggregationsFilename = fromTimeWindowName + "-to-" + toTimeWindowName + "-aggregations.json";
        // This must come after the filename is set, because loading reads the file by that name.
        instanceAggregations = loadInstanceAggregations();
    }

    @Override
    public boolean endEventToDbAggregation(final EventWindow eventWindow, InProgressTimeWindows inProgressTimeWindows, MetricsDatabaseManager mgr) {
        // Both windows are built from the same event-window start time, so they differ only in
        // unit and size.
        TimeWindow fromTw = new TimeWindow(eventWindow.startTime, this.fromTimeWindowUnitType, this.fromTimeWindowUnitValue);
        TimeWindow toTw = new TimeWindow(eventWindow.startTime, this.toTimeWindowUnitType, this.toTimeWindowUnit);
        List<Aggregation> aggregations = new ArrayList<Aggregation>();

        // If the EventToDbAggregator is on sub TWs while the
        // corresponding MetricsAggregator is more in the past,
        // the aggregator needs to catch up from where it last completed up to the
        // current EventToDbAggregator TW.
        TimeWindow lastAggregatedTimeWindow = instanceAggregations.getLastAgggregatedTimeWindowForInstance(eventWindow.serviceId);
        TimeWindow nextToTimeWindow = null;

        if (lastAggregatedTimeWindow != null) {
            // The catch-up loop runs only when the current "from" window starts after the end of
            // the window that follows the last recorded one. It then adds each successive next()
            // window whose end is still before that start. For example, with 15-minute windows, if
            // 10:00–10:15 was last recorded and the current window starts at 11:01, the windows
            // ending at 10:30, 10:45 and 11:00 are queued, and 11:00–11:15 stops the loop.
            nextToTimeWindow = lastAggregatedTimeWindow.next();
            if (fromTw.getStartTime().after(nextToTimeWindow.getEndTime())) {
                while (nextToTimeWindow.getEndTime().before(fromTw.getStartTime())) {
                    aggregations.add(new Aggregation(nextToTimeWindow));
                    nextToTimeWindow = nextToTimeWindow.next();
                }
            }
        }

        // The two windows end at the same instant only when this event window is the last "from"
        // window inside the current "to" window. Otherwise only catch-up windows, if any, are
        // aggregated.
        if (fromTw.getEndTime().equals(toTw.getEndTime())) {
            // 'toTw' aggregation TWs complete, aggregate 'fromTw' summary data into 'toTw'.
            //
            // Check if any TWs in progress are within this current 'toTw'.  If so, don't
            // aggregate until all these time windows are complete, at which point the
            // 'toTw' aggregation can be run.
            List<TimeWindow> timeWindowsInProgress = inProgressTimeWindows.getTimeWindowsInProgress(eventWindow.serviceId, toTw);

            // This blocks the calling thread, polling every five seconds, until the in-progress
            // tracker reports no windows for this service inside the "to" window.
            while (timeWindowsInProgress.size() > 0) {
                try {
                    if (Trace.isDebugEnabled())
                        Trace.debug("Waiting for '" + this.fromTimeWindowName + "' time windows '" + timeWindowsInProgress + "' to complete before proceeding with aggregation of '" +
                                this.fromTimeWindowName + "' into '" + toTimeWindowName + "' data for period '" + toTw.getStartTime() + "'");
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // On interrupt, the interrupt flag is restored and the method returns false
                    // before any aggregation runs or any state is saved. This drops the queued
                    // catch-up windows as well, so they are picked up again on a later call.
                    Thread.currentThread().interrupt();
                    return false;
                }
                timeWindowsInProgress = inProgressTimeWindows.getTimeWindowsInProgress(eventWindow.serviceId, toTw);
            }

            aggregations.add(new Aggregation(toTw));
        }

        // Catch-up windows come first in time order and the current "to" window comes last, so the
        // entry left for the service after the loop is the latest window.
        for (Aggregation aggregation : aggregations) {
            TimeWindow currTw = aggregation.getTimeWindow();
            long start = System.currentTimeMillis();
            start = System.currentTimeMillis();
            int numMetricsWritten = mgr.aggregateTimeWindowData(eventWindow.serviceId, fromTimeWindowName, toTimeWindowName, currTw.getStartTime(), currTw.getEndTime());

            if (numMetricsWritten > 0) {
                if (Trace.isInfoEnabled()) {
                    long aggregationTime = System.currentTimeMillis() - start;
                    Trace.info("Aggregated " + fromTimeWindowName + " to " + numMetricsWritten + " " + toTimeWindowName + " metrics in " + Utils.formatMillis(aggregationTime) +
                            " for '" + eventWindow.serviceId + "', time period: " + currTw.getStartTime() + " -> " + aggregation.getTimeWindow().getEndTime());
                }
            } else if (Trace.isDebugEnabled()) {
                Trace.debug("No metrics to aggregate from " + fromTimeWindowName + " to " + toTimeWindowName + " for period " + currTw.getStartTime() + " -> " +
                        aggregation.getTimeWindow().getEndTime());
            }

            // A window is recorded as complete even when no metrics were written, so empty periods
            // are not retried.
            instanceAggregations.complete(eventWindow.serviceId, aggregation);
        }

        // The state file is written only when at least one window was processed, and true tells
        // the caller that an aggregation was just done.
        if ( aggregations.size() > 0 ) {
            saveInstanceAggregations();
            return true;
        }

        return false;
    }

    private void saveInstanceAggregations() {
        JSONOnDisk<InstanceAggregations> writer = new JSONOnDisk<InstanceAggregations>();

        // The save time is stamped just before writing, and the file goes to the same conf
        // directory that loadInstanceAggregations reads from.
        instanceAggregations.setLastUpdatedTimestamp(System.currentTimeMillis());
        writer.write(instanceAggregations, new File(Config.getVDir("VDISTDIR"), "conf"), instanceAggregationsFilename);
    }

    /**
     * This replaces the in-memory state with what is on disk. A null result from the reader, for
     * example when no file has been written yet, starts from an empty record, so every service
     * begins with no catch-up.
     */
    public InstanceAggregations loadInstanceAggregations() {
        JSONOnDisk<InstanceAggregations> reader = new JSONOnDisk<InstanceAggregations>();

        instanceAggregations = reader.read(new File(Config.getVDir("VDISTDIR"), "conf"), instanceAggregationsFilename, InstanceAggregations.class);
        if (instanceAggregations == null) {
            instanceAggregations = new InstanceAggregations();
        }

        return instanceAggregations;
    }
}
