/*
 * run() calls the subclass's doLoop numLoops times and logs the elapsed milliseconds. On the first
 * Throwable it stops, logs it and stores it in the public exp field, which the starter reads after
 * join. nextRandom gives subclasses random suffixes for names.
 */
package com.fenlefen.reporting.rtm.api.test;

import com.fenlefen.trace.Trace;

import java.math.BigInteger;
import java.security.SecureRandom;

/*
 * Load thread for the Metrics API.
 *
 */
public abstract class MetricsTestThread extends Thread {
    /**
     * Each thread has its own generator, so calls to nextRandom are never shared across threads.
     */
    private SecureRandom random = new SecureRandom();
    public int numLoops;

    public Throwable exp;

    public MetricsTestThread(int numLoops) {
        this.numLoops = numLoops;
    }

    @Override
    public void run() {
        try {
            Trace.info("MetricsTestThread: " + this.getClass().getName() + " starting for " + numLoops + " iterations");
            long start = System.currentTimeMillis();
            for (int i = 0; i < numLoops; i++) {
                doLoop(i);
            }
            long end = System.currentTimeMillis();
            Trace.info("MetricsTestThread: " + this.getClass().getName() + " completed " + numLoops + " iterations in " + (end - start) + " millis");

        } catch (Throwable e) {
            Trace.error(e);
            this.exp = e;
        }
    }

    protected abstract void doLoop(int i) throws Exception;

    protected String nextRandom() {
        // 130 random bits written in base 32 give at most 26 digits.
        return new BigInteger(130, random).toString(32);
    }
}
