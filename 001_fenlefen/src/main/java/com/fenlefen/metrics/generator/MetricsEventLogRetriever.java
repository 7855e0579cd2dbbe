/*
 * Polls a directory of event logs on a schedule, turns each event window into metrics, writes them
 * to the database on a writer pool and then runs the aggregation consumers on a single aggregator
 * thread. The reader action gets start, data and end callbacks per window from the log processor,
 * fills a fresh metrics cache, and at end hands that cache to a writer action. Each writer action
 * then submits an aggregator action. A fair semaphore caps how many ended windows may be queued or
 * writing at once, and a shared in-progress window set lets aggregators see windows not yet
 * written. start() must run before stop(), which stops the reading first and then drains the
 * writer pool and the aggregator pool.
 */
package com.fenlefen.metrics.generator;

import com.fenlefen.metrics.aggregate.EventToDbAggregationConsumer;
import com.fenlefen.metrics.eventlog.Utils;
import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.metrics.eventlog.reader.EventConsumer;
import com.fenlefen.metrics.eventlog.reader.EventConsumerException;
import com.fenlefen.metrics.eventlog.reader.EventLogProcessor;
import com.fenlefen.metrics.eventlog.reader.EventWindow;
import com.fenlefen.metrics.eventlog.reader.TimeWindow;
import com.fenlefen.metrics.generator.cache.MetricsCache;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Responder to poll for event logs in the tmp event log directory.
 *
 */
public class MetricsEventLogRetriever {
	// Delay before the first event log poll
    private static final long INITIAL_DELAY_SECS = 60;

    // Time to poll for new logs
    private long pollFrequencySecs;
    private File eventLogSourceDir;
    private ScheduledExecutorService scheduler;

    // Future handle for the scheduled retriever action
    private ScheduledFuture<?> actionHandler;

    /**
     * Kept so stop() can reach the same action, and through it the processor, that the scheduler
     * is running.
     */
    private EventLogRetrieverAction eventLogRetrieverAction;
    private List<EventToDbAggregationConsumer> aggregateEventToDbConsumers;
    private int dbWriterThreadPoolSize;
    /**
     * Extra permits beyond the writer count; with 4 writers and 2 waiting, the semaphore allows 6
     * ended windows to be outstanding before reading blocks.
     */
    private int numEventLogsWaiting;

    private ExecutorService dbWritingThreadPool;
    private ExecutorService aggregatorThreadPool;
    /**
     * Shared by the reading thread, which adds, the writer threads, which remove, and the
     * aggregator consumers, which read it.
     */
    private InProgressTimeWindows inProgressTimeWindows = new InProgressTimeWindows();

    /**
     * Constructor
     *
     * @param pollFrequencySecs
     *            the frequency for fetching the event logs
     * @param sourceDir
     *            the directory the event logs are read from
     * @param dbWriterThreadPoolSize
     *            the number of threads dedicated for writing to DB
     * @param numEventLogsWaiting
     *            the number of event logs that may wait for a DB writer
     * @param aggEventToDbConsumers
     *            a list of consumers that rebuilds the aggregates from the event log and/or writes the metrics to db
     *            after each window is read
     */
    public MetricsEventLogRetriever(long pollFrequencySecs, String sourceDir, int dbWriterThreadPoolSize,
                                    int numEventLogsWaiting, List<EventToDbAggregationConsumer> aggEventToDbConsumers) {
        // Only stores the settings; no thread or pool exists until start().
        this.pollFrequencySecs = pollFrequencySecs;
        eventLogSourceDir = new File(sourceDir);
        this.dbWriterThreadPoolSize = dbWriterThreadPoolSize;
        this.numEventLogsWaiting = numEventLogsWaiting;
        aggregateEventToDbConsumers = aggEventToDbConsumers;
    }

    /**
     * Start the new scheduled task to retrieve the event logs
     */
    public void start() {
        eventLogRetrieverAction = new EventLogRetrieverAction();
        if (Trace.isDebugEnabled()) {
            Trace.debug("MetricsEventLogRetriever: scheduling job every: " + pollFrequencySecs + " seconds");
        }
        scheduler = Executors.newScheduledThreadPool(1, new ThreadUtil.DaemonThreadFactory());
        // Fixed delay means the next poll begins pollFrequencySecs after the previous one
        // finishes, so polls never overlap on the single scheduler thread; the first poll runs 60
        // seconds after start().
        actionHandler = scheduler.scheduleWithFixedDelay(eventLogRetrieverAction, INITIAL_DELAY_SECS, pollFrequencySecs,
                TimeUnit.SECONDS);
        dbWritingThreadPool = Executors.newFixedThreadPool(dbWriterThreadPoolSize);

        dbWritingThreadPool = Executors.newFixedThreadPool(dbWriterThreadPoolSize);
        // One thread, so aggregator actions run one at a time in the order the writers submit
        // them.
        aggregatorThreadPool = Executors.newFixedThreadPool(1);
    }

    public void stop() {
        Trace.info("Stopping reading event logs");
        // false lets a poll already under way keep running; the processor's own stop() is what
        // asks it to end.
        actionHandler.cancel(false);
        eventLogRetrieverAction.stop();
        scheduler.shutdown();
        Trace.debug("Stopped reading event logs");

        // Writers are drained before the aggregator pool is shut down, because each finishing
        // writer still submits an aggregator action, which a pool already shut down would reject.
        shutdownPool(dbWritingThreadPool);
        shutdownPool(aggregatorThreadPool);
    }

    private void shutdownPool(ExecutorService pool) {
        pool.shutdown();
        try {
            // Waits up to 60 seconds for queued work, then interrupts and waits up to 60 more, so
            // a pool can hold stop() for about two minutes.
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                pool.shutdownNow();
                if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                    Trace.error("Pool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            // Interrupts the pool's tasks without waiting further when stop() itself is
            // interrupted.
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The pools stay null until start() has run, so without it the work runs inline on the
     * caller's thread.
     */
    private void runAction(Runnable action, ExecutorService pool) {
        if (pool != null) {
            pool.execute(action);
        } else {
            action.run();
        }
    }

    /**
     * Reads the event logs from the source directory and collects their metrics per window.
     */
    private class EventLogRetrieverAction implements java.lang.Runnable, EventConsumer {
        /**
         * These timing fields are touched only from the thread running the processor, within one
         * window's start, data and end.
         */
        private int numEvents;
        private long startReadTime;
        private long processingTotalTime;
        private long deserializeTotalTime;
        private long startDeserialize;

        private MetricsCache metricsCache = new MetricsCache();

        private final EventLogProcessor eventLogProcessor;

        /**
         * Fair so that blocked end() calls get permits in arrival order; each permit is taken in
         * end() and returned when its writer finishes.
         */
        private final Semaphore available = new Semaphore(dbWriterThreadPoolSize + numEventLogsWaiting, true);

        public EventLogRetrieverAction() {
            // Each action owns its processor, so stop() reaches the processor this action runs.
            eventLogProcessor = new EventLogProcessor(eventLogSourceDir, this);
        }

        public void stop() {
            eventLogProcessor.stop();
        }

        @Override
        public void run() {
            try {
                // Catching Throwable keeps the schedule alive, since a scheduled task that throws
                // suppresses all later runs.
                eventLogProcessor.process();
            } catch (Throwable e) {
                Trace.error(e);
            }
        }

        @Override
        public void start(EventWindow eventWindow) throws EventConsumerException {
            numEvents = 0;
            processingTotalTime = 0;
            deserializeTotalTime = 0;
            // A new cache, not a cleared one, because the previous window's cache may still be in
            // use by an asynchronous writer.
            metricsCache = new MetricsCache();

            if (Trace.isDebugEnabled()) {
                Trace.debug(
                        "Start to process event log for '" + eventWindow.serviceId + "' for window '" +
                                eventWindow.startTime + "'");
            }

            try {
                // A failure here is rethrown as EventConsumerException, so this window gets no
                // data or end handling from this consumer.
                MetricsGenerator.getMetricsDatabaseManager().initializeForEventLog(eventWindow);
            } catch (Exception e) {
                throw new EventConsumerException("Failed to start the event log consumption for '" +
                        eventWindow.serviceId + "' window '" + eventWindow.startTime + "'", e);
            }

            startReadTime = System.currentTimeMillis();
            // Marks when waiting for the first event begins; the gap until data() is counted as
            // deserialization time.
            startDeserialize = System.currentTimeMillis();
        }

        @Override
        public void data(EventWindow eventWindow, Event event) {
            // Deserialization time is the time spent outside data(): if start finished at 1000 and
            // the event arrives at 1004, 4 ms are added.
            long endDeserialize = System.currentTimeMillis();
            deserializeTotalTime += (endDeserialize - startDeserialize);
            numEvents++;

            long startProcess = System.currentTimeMillis();
            event.process(eventWindow, metricsCache);
            processingTotalTime += (System.currentTimeMillis() - startProcess);
            // Restarts the clock after processing, so processing time is not also counted as
            // deserialization of the next event.
            startDeserialize = System.currentTimeMillis();
        }

        @Override
        public void end(EventWindow eventWindow) {
            // Averages divide totals by the event count, for example 50 ms over 20 events gives
            // 2.5 msec, and show 0 for an empty window.
            if (Trace.isDebugEnabled()) {
                long now = System.currentTimeMillis();
                Trace
                        .debug("Metrics processed from file for '" + eventWindow.serviceId + "' startTime '" +
                                eventWindow.startTime + "': " +
                                "\nTotal read and process event log time: " +
                                Utils.formatMillis(now - startReadTime) +
                                "\nTotal time processing events: " + Utils.formatMillis(processingTotalTime) +
                                "\nTotal time deserializing events: " + Utils.formatMillis(deserializeTotalTime) +
                                "\nAvg event processing time for event : " +
                                ((numEvents > 0) ? ((float) processingTotalTime / numEvents) : 0) + " msec" +
                                "\nAvg event deserialization time for event : " +
                                ((numEvents > 0) ? ((float) deserializeTotalTime / numEvents) : 0) + " msec" +
                                "\nNum events in log: " + numEvents);
            }

            // Taking the permit before creating the writer keeps at most writers-plus-waiting
            // caches in memory; the reading thread stalls here until a writer releases.
            try {
                // Blocks when too many windows are waiting to be written, to prevent memory build up
                available.acquire();
            } catch (InterruptedException e) {
                Trace.error(e);

                // Just continue
            }

            DatabaseMetricsWriterAction action = new DatabaseMetricsWriterAction(eventWindow, metricsCache,
                    available);
            // Added before the write is submitted, so aggregators on other windows already see
            // this window as in progress.
            inProgressTimeWindows.add(eventWindow.serviceId, new TimeWindow(eventWindow.startTime));

            // Make the EventWindow DB write async
            runAction(action, dbWritingThreadPool);
        }
    }

    /**
     * Writes one window's cache to the database, clears the window from the in-progress set,
     * queues aggregation, and always returns the semaphore permit.
     */
    private class DatabaseMetricsWriterAction implements java.lang.Runnable {
        private EventWindow eventWindow;
        private MetricsCache metricsCache;
        private java.util.concurrent.Semaphore available;

        public DatabaseMetricsWriterAction(EventWindow eventWindow, MetricsCache metricsCache,
                                           java.util.concurrent.Semaphore available) {
            this.eventWindow = eventWindow;
            this.metricsCache = metricsCache;
            this.available = available;
        }

        @Override
        public void run() {
            try {
                if (Trace.isDebugEnabled()) {
                    Trace.debug("Start to write metrics to database for '" +
                            eventWindow.serviceId + "' for window '" + eventWindow.startTime + "'");
                }

                long startDbWrite = System.currentTimeMillis();
                MetricsDatabaseStats stats = new MetricsDatabaseStats();
                MetricsDatabaseManager mgr = MetricsGenerator.getMetricsDatabaseManager();

                // A write failure is only logged; the window is still removed from the in-progress
                // set and aggregation still runs for it.
                try {
                    mgr.writeMetrics(eventWindow, metricsCache, mgr.getMetricTypeCaches(dbWriterThreadPoolSize), stats);
                } catch (Exception e) {
                    Trace.error(e);
                } finally {
                    // Regardless of the exception - remove from in progress set
                    inProgressTimeWindows.remove(eventWindow.serviceId, new TimeWindow(eventWindow.startTime));
                }

                if (Trace.isInfoEnabled()) {
                    long dbWriteTime = System.currentTimeMillis() - startDbWrite;
                    Trace.info("Wrote " + stats.numMetricsWritten + " metrics to DB in " +
                            Utils.formatMillis(dbWriteTime) + " for '" + eventWindow.serviceId +
                            "', time window start: " + eventWindow.startTime);
                }

                if (Trace.isDebugEnabled()) {
                    Runtime runtime = Runtime.getRuntime();
                    int mb = 1024 * 1024;
                    // The average uses a divisor of 1 when no batches were written, so it shows 0
                    // rather than failing.
                    Trace.debug("Num batches: " + stats.numBatches +
                            "\nBatch writing : Total: " + Utils.formatMillis(stats.totalBatchInsertTime) + ". Avg: " +
                            Utils.formatMillis(stats.totalBatchInsertTime / (stats.numBatches == 0 ? 1 : stats.numBatches)) +
                            "\nMax batch size: " + mgr.getMetricInsertBatchSize() +
                            "\nMetric groups: New: " + stats.newMGs + ". Loaded: " + stats.loadedMGs +
                            ". Mapping time: " + Utils.formatMillis(stats.totalMetricGroupMapTime) +
                            "\nUsed Memory: " + (runtime.totalMemory() - runtime.freeMemory()) / mb + " Mb" +
                            "\nFree Memory: " + runtime.freeMemory() / mb + " Mb" +
                            "\nTotal Memory: " + runtime.totalMemory() / mb + " Mb" +
                            "\nMax Memory: " + runtime.maxMemory() / mb + " Mb");
                }

                // Aggregation is queued only after the write attempt and the in-progress removal,
                // so consumers see this window's metrics as written.
                runAction(new AggregatorAction(eventWindow, mgr), aggregatorThreadPool);
            } finally {
                // In the outer finally so the permit comes back even if logging or queueing
                // aggregation throws.
                available.release();
            }
        }
    }

    /**
     * Run each consumer of the event logs. There could be more than one per the configuration. This is an action that could
     * be inherently synchronous.
     */
    private class AggregatorAction implements java.lang.Runnable {
        private EventWindow eventWindow;
        private MetricsDatabaseManager mgr;

        public AggregatorAction(EventWindow eventWindow, MetricsDatabaseManager mgr) {
            this.eventWindow = eventWindow;
            this.mgr = mgr;
        }

        @Override
        public void run() {
            // Consumers run in list order on the aggregator thread, each given the shared
            // in-progress set and the manager used for the write.
            for (EventToDbAggregationConsumer aggEventToDbConsumer : aggregateEventToDbConsumers) {
                aggEventToDbConsumer.endEventToDbAggregation(eventWindow, inProgressTimeWindows, mgr);
            }
        }
    }

    /**
     * Reads the event logs once, on the calling thread
     */
    public void retrieveEventLogOnce() {
        // Builds a fresh action with its own processor; if start() never ran, the pools are null,
        // so the writes and aggregation also run on this thread before it returns.
        EventLogRetrieverAction action = new EventLogRetrieverAction();
        action.run();
    }
}
