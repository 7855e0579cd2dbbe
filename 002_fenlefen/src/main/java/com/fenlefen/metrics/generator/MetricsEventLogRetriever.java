/*
 * Periodically reads metrics event logs from a source directory and writes the metrics to the
 * database, then runs aggregation for each written time window. A scheduled job drives an
 * EventLogProcessor, which calls back start, then data for each event, then end for each log.
 * Events fill a MetricsCache; at end a permit is taken from a fair semaphore, the window is marked
 * in progress, and a writer task is run. The writer stores the metrics, unmarks the window, hands
 * an aggregator task to a single-thread pool and returns the permit. start must be called before
 * stop.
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
 * Periodically reads metrics event logs from a source directory and writes the metrics to the database.
 */
public class MetricsEventLogRetriever {
    /**
     * The first scheduled pass begins one minute after start.
     */
    private static final long INITIAL_DELAY_SECS = 60;

    private long pollFrequencySecs;
    private File eventLogSourceDir;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> actionHandler;
    private EventLogRetrieverAction eventLogRetrieverAction;
    private List<EventToDbAggregationConsumer> aggregateEventToDbConsumers;

    private int dbWriterThreadPoolSize;

    /**
     * Added to the writer pool size to size the semaphore, so this many finished logs can wait for
     * a free writer thread.
     */
    private int numEventLogsWaiting;
    private ExecutorService dbWritingThreadPool;
    private ExecutorService aggregatorThreadPool;

    /**
     * Shared by the reading thread, the writer threads and the aggregation consumers: a window is
     * added in end and removed once its write attempt finishes.
     */
    private InProgressTimeWindows inProgressTimeWindows = new InProgressTimeWindows();

    public MetricsEventLogRetriever(long pollFrequencySecs, String sourceDir, int dbWriterThreadPoolSize, int numEventLogsWaiting,
            List<EventToDbAggregationConsumer> aggEventToDbConsumers) {
        this.pollFrequencySecs = pollFrequencySecs;
        eventLogSourceDir = new File(sourceDir);
        this.dbWriterThreadPoolSize = dbWriterThreadPoolSize;
        this.numEventLogsWaiting = numEventLogsWaiting;
        this.aggregateEventToDbConsumers = aggEventToDbConsumers;
    }

    public void start() {
        eventLogRetrieverAction = new EventLogRetrieverAction();
        if (Trace.isDebugEnabled()) Trace.debug("MetricsEventLogRetriever: scheduling job every: " + pollFrequencySecs + " seconds");
        scheduler = Executors.newScheduledThreadPool(1, new ThreadUtil.DaemonThreadFactory());
        // With a fixed delay, the next pass starts pollFrequencySecs after the previous one
        // finishes, so passes never overlap on the single scheduler thread.
        actionHandler = scheduler.scheduleWithFixedDelay(eventLogRetrieverAction, INITIAL_DELAY_SECS, pollFrequencySecs, TimeUnit.SECONDS);
        dbWritingThreadPool = Executors.newFixedThreadPool(dbWriterThreadPoolSize);
        dbWritingThreadPool = Executors.newFixedThreadPool(dbWriterThreadPoolSize);
        // One thread, so aggregator actions run one at a time in the order the writers submit
        // them.
        aggregatorThreadPool = Executors.newFixedThreadPool(1);
    }

    public void stop() {
        Trace.info("Stopping reading event logs");
        // cancel(false) does not interrupt a pass already running; stopping the action asks its
        // processor to stop instead.
        actionHandler.cancel(false);
        eventLogRetrieverAction.stop();
        scheduler.shutdown();
        Trace.debug("Stopped reading event logs");
        // The writer pool is drained before the aggregator pool is shut down, because writers
        // submit aggregator actions and those submissions would be rejected by a pool already shut
        // down.
        shutdownPool(dbWritingThreadPool);
        shutdownPool(aggregatorThreadPool);
    }

    /**
     * Waits up to 60 seconds for queued tasks, then interrupts and waits up to 60 more, so a call
     * can block for about two minutes.
     */
    private void shutdownPool(ExecutorService pool) {
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(60, TimeUnit.SECONDS))
                    Trace.error("Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The pools are null until start has been called, for example when retrieveEventLogOnce is
     * used alone; the action then runs on the caller's thread.
     */
    private void runAction(Runnable action, ExecutorService pool) {
        if (pool != null) {
            pool.execute(action);
        } else {
            action.run();
        }
    }

    /**
     * Runs the metrics generator once so that metrics are read from the event log
     * and written to the database.
     */
    public void retrieveEventLogOnce() {
        // A new action gets its own semaphore and processor. Without start, writing and
        // aggregation run inline, so this returns only after the whole pass; after start they run
        // on the pools and may still be in progress when it returns.
        EventLogRetrieverAction action = new EventLogRetrieverAction();
        action.run();
    }

    /**
     * Consumer for one pass: the counters and the cache are reset in start and read in end, so
     * they describe the log between those two calls.
     */
    private class EventLogRetrieverAction implements Runnable,EventConsumer {
        private int numEvents;
        private long startReadTime;
        private long processingTotalTime;
        private long deserializeTotalTime;
        private long startDeserialize;
        private MetricsCache metricsCache = new MetricsCache();

        private final Semaphore available;
        private final EventLogProcessor eventLogProcessor;

        public EventLogRetrieverAction() {
            // Permits equal writer threads plus waiting logs; with 4 threads and 2 waiting, six
            // logs' caches can be held by writers at once and a seventh end blocks until a writer
            // releases. Fairness hands permits out in request order.
            available = new Semaphore(dbWriterThreadPoolSize + numEventLogsWaiting, true);
            eventLogProcessor = new EventLogProcessor(eventLogSourceDir, this);
        }

        public void stop() {
            eventLogProcessor.stop();
        }

        @Override
        public void run() {
            try {
                // Catching Throwable keeps the scheduled job alive, because a task that throws out
                // of scheduleWithFixedDelay gets no further executions.
                eventLogProcessor.process();
            } catch (Throwable e) {
                Trace.error(e);
            }
        }

        /**
         * Start processing an event log.
         *
         * @param eventWindow
         *            the event window of the log
         * @throws EventConsumerException
         *             on error to start the event log consumer
         */
        @Override
        public void start(EventWindow eventWindow) throws EventConsumerException {
            numEvents = 0;
            processingTotalTime = 0;
            deserializeTotalTime = 0;
            // A new cache is needed because the previous one was handed to a writer task that may
            // still be reading it.
            metricsCache = new MetricsCache();
            if (Trace.isDebugEnabled()) Trace.debug("Start to process event log for '" + eventWindow.serviceId + "' for window '" + eventWindow.startTime + "'");

            try {
                // A failure here is rethrown with the service id and window start so the processor
                // can report which log could not be started.
                MetricsGenerator.getMetricsDatabaseManager().initializeForEventLog(eventWindow);
            } catch (Exception e) {
                throw new EventConsumerException("Failed to start the event log consumption for '" + eventWindow.serviceId + "' window '" + eventWindow.startTime + "'", e);
            }

            startReadTime = System.currentTimeMillis();
            // The time from here until the next data call is counted as deserialization of the
            // first event.
            startDeserialize = System.currentTimeMillis();
        }

        /**
         * Called with each new event in the log.
         *
         * @param event
         *            the new event
         */
        @Override
        public void data(EventWindow eventWindow, Event event) {
            long endDeserialize = System.currentTimeMillis();
            // With startDeserialize at 1000 and data called at 1003, 3 ms are added to
            // deserialization; startDeserialize is reset only after processing, so processing time
            // is not counted as deserialization.
            deserializeTotalTime += (endDeserialize - startDeserialize);
            numEvents++;

            long startProcess = System.currentTimeMillis();
            event.process(eventWindow, metricsCache);
            processingTotalTime += (System.currentTimeMillis() - startProcess);
            startDeserialize = System.currentTimeMillis();
        }

        /**
         * Called when the event log has been completely read.
         */
        @Override
        public void end(final EventWindow eventWindow) {
            if (Trace.isDebugEnabled()) {
                long now = System.currentTimeMillis();
                Trace.debug("Metrics processed from file for '" + eventWindow.serviceId + "' startTime '" + eventWindow.startTime + "': " +
                        "\nTotal read and process event log time: " + Utils.formatMillis(now - startReadTime) +
                        "\nTotal time processing events: " + Utils.formatMillis(processingTotalTime) +
                        "\nTotal time deserializing events: " + Utils.formatMillis(deserializeTotalTime) +
                        "\nAvg event processing time for event : " + (numEvents > 0 ? (float) processingTotalTime / numEvents : 0) + " msec" +
                        "\nAvg event deserialization time for event : " + (numEvents > 0 ? (float) deserializeTotalTime / numEvents : 0) + " msec" +
                        "\nNum events in log: " + numEvents);
            }
            try {
                // Blocks the reading thread while every permit is taken, which limits how many
                // filled caches are held in memory at once.
                available.acquire();
            } catch (InterruptedException e) {
                Trace.error(e);
            }
            // The writer takes this log's cache; the field gets a fresh cache at the next start,
            // so the writer keeps its own reference.
            DatabaseMetricsWriterAction action = new DatabaseMetricsWriterAction(eventWindow, metricsCache,available);
            // Marked before the task is run, so the window is already in progress when the writer
            // removes it, even if the write runs inline.
            inProgressTimeWindows.add(eventWindow.serviceId, new TimeWindow(eventWindow.startTime));

            // write metrics
            runAction(action, dbWritingThreadPool);
        }
    }

    /**
     * This class is for dividing metrics writing in multi-threaded mode
     */
    private class DatabaseMetricsWriterAction implements Runnable {
        private EventWindow eventWindow;
        private MetricsCache metricsCache;
        private Semaphore available;

        public DatabaseMetricsWriterAction(EventWindow eventWindow, MetricsCache metricsCache,Semaphore available) {
            this.eventWindow = eventWindow;
            this.available=available;
            this.metricsCache = metricsCache;
        }

        @Override
        public void run() {
          try{
            if (Trace.isDebugEnabled()) Trace.debug("Start to write metrics to database for '" + eventWindow.serviceId + "' for window '" + eventWindow.startTime + "'");
            long startDbWrite = System.currentTimeMillis();
            MetricsDatabaseStats stats = new MetricsDatabaseStats();
            MetricsDatabaseManager mgr = MetricsGenerator.getMetricsDatabaseManager();
            try {
                // The writer pool size is passed so the manager can provide type caches for that
                // many concurrent writers.
                mgr.writeMetrics(eventWindow, metricsCache, mgr.getMetricTypeCaches(dbWriterThreadPoolSize), stats);
            } catch (Exception e) {
                Trace.error(e);
            } finally {
                // In finally, so the window is unmarked even when the write fails, and always
                // before aggregation is run.
                inProgressTimeWindows.remove(eventWindow.serviceId, new TimeWindow(eventWindow.startTime));
            }
            if (Trace.isInfoEnabled()) {
                long dbWriteTime = System.currentTimeMillis() - startDbWrite;
                Trace.info("Wrote " + stats.numMetricsWritten + " metrics to DB in " + Utils.formatMillis(dbWriteTime) + " for '" + eventWindow.serviceId + "', time window start: " + eventWindow.startTime);
            }
            if (Trace.isDebugEnabled()){
                Runtime runtime = Runtime.getRuntime();
                int mb = 1024 * 1024;
                // The batch average divides by one when no batches were written, avoiding division
                // by zero; memory figures use integer division, so they are whole megabytes
                // rounded down.
                Trace.debug("Num batches: " + stats.numBatches +
                        "\nBatch writing : Total: " + Utils.formatMillis(stats.totalBatchInsertTime) + ". Avg: " + Utils.formatMillis(stats.totalBatchInsertTime / (stats.numBatches == 0 ? 1 : stats.numBatches)) +
                        "\nMax batch size: " + mgr.getMetricInsertBatchSize() +
                        "\nMetric groups: New: " + stats.newMGs + ". Loaded: " + stats.loadedMGs + ". Mapping time: " + Utils.formatMillis(stats.totalMetricGroupMapTime) +
                        "\nUsed Memory: " + (runtime.totalMemory() - runtime.freeMemory()) / mb +
                        " Mb\nFree Memory: " + runtime.freeMemory() / mb +
                        " Mb\nTotal Memory: " + runtime.totalMemory() / mb +
                        " Mb\nMax Memory: " + runtime.maxMemory() / mb + " Mb");
            }
            // Reached even after a failed write, since that exception is only logged, so
            // aggregation still runs for the window.
            runAction(new AggregatorAction(eventWindow,mgr),aggregatorThreadPool);
          }finally{
            // Released in finally so the permit returns even if logging or submission throws; it
            // is released once the aggregator is submitted, not when it completes.
            available.release();
          }
        }
    }

    private class AggregatorAction implements Runnable {
        private EventWindow eventWindow;
        private MetricsDatabaseManager mgr;

        public AggregatorAction(EventWindow eventWindow,MetricsDatabaseManager mgr) {
            this.eventWindow = eventWindow;
            this.mgr=mgr;
        }
        @Override
        public void run() {
            // End of the aggregation process
            for (EventToDbAggregationConsumer aggEventToDbConsumer : aggregateEventToDbConsumers) {
                // Each consumer receives the shared in-progress windows, which no longer contain
                // this window once its writer has finished.
                aggEventToDbConsumer.endEventToDbAggregation(eventWindow, inProgressTimeWindows,mgr);
            }
        }
    }
}
