/*
 * Each iteration reads all group totals once and discards them, so reads overlap the creator
 * threads.
 */
package com.fenlefen.reporting.rtm.api.test;

import com.fenlefen.reporting.rtm.api.Metrics;

public class MetricReader extends MetricsTestThread {

    public MetricReader(int numTimesRead) {
        super(numTimesRead);
    }

    @Override
    public void doLoop(int i) throws Exception {
        Metrics.getAllMetricGroupTotals();
    }
}
