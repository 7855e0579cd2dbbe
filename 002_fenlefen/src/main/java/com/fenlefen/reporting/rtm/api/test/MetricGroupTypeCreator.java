/*
 * Each iteration registers one new single-metric group type, with random names, in the shared
 * registry singleton.
 */
package com.fenlefen.reporting.rtm.api.test;

import com.fenlefen.reporting.rtm.api.MetricGroupType;
import com.fenlefen.reporting.rtm.api.MetricGroupTypeRegistry;

public class MetricGroupTypeCreator extends MetricsTestThread {

    public MetricGroupTypeCreator(int numTypes) {
        super(numTypes);
    }

    @Override
    public void doLoop(int i) {
        MetricGroupType mgt = new MetricGroupType("MetricGroupType-" + nextRandom(), new String[] { "MetricType-"
                + nextRandom() });
        // Any exception here ends this thread's loop, and run() keeps it in exp.
        MetricGroupTypeRegistry.getInstance().registerMetricGroupType(mgt);
    }
}
