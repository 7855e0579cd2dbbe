/*
 * Each iteration builds an unregistered group type with one random metric name, creates a group
 * over that type, and increments the metric once.
 */
package com.fenlefen.reporting.rtm.api.test;

import com.fenlefen.reporting.rtm.api.MetricException;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.reporting.rtm.api.MetricGroupType;
import com.fenlefen.trace.Trace;

public class MetricGroupCreator extends MetricsTestThread {

    public MetricGroupCreator(int numGroups) {
        super(numGroups);
    }

    @Override
    protected void doLoop(int i) {
        String mtName = "MetricType-" + nextRandom();
        MetricGroupType mgt = new MetricGroupType("MetricGroupType-" + nextRandom(), new String[] { mtName });
        MetricGroup mg = new MetricGroup("MetricGroup-" + nextRandom(), mgt);
        try {
            // A MetricException is only logged, so the loop goes on and the thread's exp stays
            // null.
            mg.increment(mtName);
        } catch (MetricException e) {
            Trace.error(e);
        }
    }
}
