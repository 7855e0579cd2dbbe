/*
 * Exercises the metrics API in two ways. test1 walks single-threaded through simple and typed
 * groups, child types and groups, value metrics with min/max/average names, static values and
 * range counts, and logs the totals after each step. loadTest runs five MetricsTestThread
 * subclasses at once and reports whether any of them failed. checkMetrics compares a totals map
 * against expected key/value rows, and waitForNewTimeWindowToStart blocks until the wall-clock
 * second is a multiple of five.
 */
package com.fenlefen.reporting.rtm.api.test;

import com.fenlefen.reporting.rtm.api.MetricException;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.reporting.rtm.api.MetricGroupType;
import com.fenlefen.reporting.rtm.api.MetricGroupTypeRegistry;
import com.fenlefen.reporting.rtm.api.MetricRange;
import com.fenlefen.reporting.rtm.api.MetricTypeRangeCount;
import com.fenlefen.reporting.rtm.api.MetricTypeValue;
import com.fenlefen.reporting.rtm.api.Metrics;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test cases for the Metrics API
 *
 */
public class MetricsTest {
    /**
     * Run the tests.
     */
    public static void test1() {
        // The outer catch turns any unexpected failure into a log entry, so an exception at one
        // step skips every later example and test1 still returns normally.
        try {

            // single simple default MetricGroupType example
            MetricGroup stockQuoteMG = new MetricGroup("StockQuote", "Service");
            stockQuoteMG.increment("numMessages");
            Trace.debug("StockQuote Metrics Totals (after inc by 1)==>\n" + Metrics.getMetricGroupTotals(stockQuoteMG));
            stockQuoteMG.increment("numMessages", 20);
            Trace.debug("StockQuote Metrics Totals (after inc by 20)==>\n" + Metrics.getMetricGroupTotals(stockQuoteMG));
            // The cast and unboxing throw NullPointerException if numMessages is absent or
            // ClassCastException if it is not an Integer; either one ends in the outer catch.
            int numMessages = (Integer) Metrics.getMetricGroupTotals(stockQuoteMG).get("numMessages");
            Trace.debug("numMessages=" + numMessages);
            HashMap<String, Object> metrics = Metrics.getMetricGroupTotals(stockQuoteMG);
            for (String metricName : metrics.keySet()) {
                // This prints one name=value line per metric to standard output, not through
                // Trace.
                System.out.println(metricName + "=" + metrics.get(metricName));
            }

            stockQuoteMG.setValue("numMessages", 10);

            // example of a bogus sample being sent --> may throw MetricException
            try {
                // Only MetricException is caught here; any other exception from addSample falls to
                // the outer catch and ends the walkthrough.
                stockQuoteMG.addSample("numMessages", 23);
            } catch (MetricException e) {
                Trace.error(e);
            }

            // example of increment for an unknown MetricType in DefaultMetricGroupType --> will throw IllegalArgumentException when increment() is called
            try {
                stockQuoteMG.increment("invalidCounter");
            } catch (IllegalArgumentException e) {
                Trace.error(e);
            }

            // example of using a MetricGroup without MetricGroupType registered --> will throw IllegalArgumentException when constructor is called
            try {
                // The group is constructed only to provoke the exception, and its reference is
                // dropped.
                new MetricGroup("jdbc:mysql://127.0.0.1:3306/fenlefen", "DatabaseXXXX");
            } catch (IllegalArgumentException e) {
                Trace.error(e);
            }

            // single simple MetricGroupType example
            MetricGroupType databaseType = new MetricGroupType("Database", //MetricGroupTypeName
                    new String[] { "numInserts" }); // metric names
            // No registerMetricGroupType call comes before this, yet the group created next names
            // the Database type by string alone.
            MetricGroup dbFenlefenMG = new MetricGroup("jdbc:mysql://127.0.0.1:3306/fenlefen", databaseType);
            dbFenlefenMG.increment("numInserts");
            Trace.debug("jdbc:mysql://127.0.0.1:3306/fenlefen Metrics Totals==>\n" + Metrics.getMetricGroupTotals(dbFenlefenMG));

            // creates a new MetricGroup of the same type against a different target
            MetricGroup dbFenlefen2MG = new MetricGroup("jdbc:mysql://db2:3306/fenlefen", "Database");
            dbFenlefen2MG.increment("numInserts");
            Trace.debug("jdbc:mysql://db2:3306/fenlefen Metrics Totals==>\n" + Metrics.getMetricGroupTotals(dbFenlefen2MG));

            // MetricGroupType can have child MetricGroupTypes
            MetricGroupType smtpChildType = new MetricGroupType("SMTPSystemChild", new String[] { "childcounter1" });
            // must register the child type
            MetricGroupTypeRegistry.getInstance().registerMetricGroupType(smtpChildType);

            // The child type is registered first, and the parent gets its child list before the
            // parent itself is registered.
            MetricGroupType smtpType = new MetricGroupType("SMTPSystem", new String[] { "counter1" });
            List<MetricGroupType> childTypes = new ArrayList<MetricGroupType>();
            childTypes.add(smtpChildType);
            smtpType.setChildMetricGroupTypes(childTypes);
            MetricGroupTypeRegistry.getInstance().registerMetricGroupType(smtpType);
            MetricGroup smtpMG = new MetricGroup("smtp:189.398.35", "SMTPSystem");
            smtpMG.increment("counter1");
            Trace.debug("smtp:189.398.35 Metrics Totals==>\n" + Metrics.getMetricGroupTotals(smtpMG));

            // The third argument makes smtpMG the parent group; the totals logged next are read
            // from the parent, not from smtpChildMG.
            MetricGroup smtpChildMG = new MetricGroup("smtp:189.398.35.child", "SMTPSystemChild", smtpMG);
            smtpChildMG.increment("childcounter1");
            Trace.debug("smtp:189.398.35.child Metrics Totals==>\n" + Metrics.getMetricGroupTotals(smtpMG));

            // child Metric Group example
            MetricGroup topMoviesMG = new MetricGroup("TopMovies", "Service");
            // Four values, 33, 456, 56 and 68, go to the same processingTime name; what is kept
            // depends on how the Service type defines that metric.
            topMoviesMG.setValue("processingTime", 33);
            topMoviesMG.setValue("processingTime", 456);
            topMoviesMG.setValue("processingTime", 56);
            topMoviesMG.setValue("processingTime", 68);

            // This uses the same parent-passing form as the SMTP child, with the Method type under
            // TopMovies; both groups' totals are logged below.
            MetricGroup clientMG = new MetricGroup("GetTopMovies", "Method", topMoviesMG);
            clientMG.increment("numMessages");

            Trace.debug("topmovies Metrics Totals==>\n" + Metrics.getMetricGroupTotals(topMoviesMG));
            Trace.debug("method Metrics Totals==>\n" + Metrics.getMetricGroupTotals(clientMG));

            // MetricTypes example

            MetricGroupType databaseMGT = new MetricGroupType("DatabaseTracker");

            // counts
            databaseMGT.addMetricType(new MetricTypeValue("numQueries"));
            databaseMGT.addMetricType(new MetricTypeValue("numInserts"));
            databaseMGT.addMetricType(new MetricTypeValue("numDeletions"));

            // min, max and average value
            databaseMGT.addMetricType(new MetricTypeValue("queryResponseTime",
                    "queryResponseTimeMin", "queryResponseTimeMax", "queryResponseTimeAvg", "numQueries", false, true));

            // average only
            databaseMGT.addMetricType(new MetricTypeValue("insertResponseTime", null, null, "insertResponseTimeAvg", "numQueries", false, true));
            databaseMGT.addMetricType(new MetricTypeValue("insertResponseTime", null, null, "insertResponseTimeAvg", "numQueries", false, true));

            // bad example: average name clashes with an existing metric name
            try {
                // queryResponseTimeMax is already the max name of queryResponseTime, so reusing it
                // as an average name is what provokes the exception caught below.
                databaseMGT.addMetricType(new MetricTypeValue("insertResponseTime2", null, null, "queryResponseTimeMax", "numQueries", false, true));
            } catch (Exception e) {
                Trace.error(e);
            }
            // static values
            databaseMGT.addMetricType(new MetricTypeValue("numTables", null, null, null, null, true, false));
            // Static values pass null for the min, max, average and count names, and their two
            // flags are true, false where the response-time entries use false, true.
            databaseMGT.addMetricType(new MetricTypeValue("databaseDiskSize", null, null, null, null, true, false));

            // MetricTypeRangeCount example
            MetricRange[] metricRanges = new MetricRange[3];
            // Reading LT as less-than and GTEQ as greater-or-equal, the sample 12 meets both of
            // the first two bounds, 100 meets only the second, and 201 meets only the third.
            metricRanges[0] = new MetricRange("NumInsertsForId-lt-100", 100, MetricRange.MetricRangeOperator.LT);
            metricRanges[1] = new MetricRange("NumInsertsForId-lt-200", 200, MetricRange.MetricRangeOperator.LT);
            metricRanges[2] = new MetricRange("NumInsertsForId-gteq-200", 200, MetricRange.MetricRangeOperator.GTEQ);

            // The range-count type is added under idRange, the name that the addSample calls below
            // use.
            databaseMGT.addMetricType(new MetricTypeRangeCount("idRange", metricRanges));

            // MetricGroup
            MetricGroup dbMG = new MetricGroup("jdbc:mysql://tracked-db:3306/fenlefen", databaseMGT);

            // increment a count
            dbMG.increment("numQueries");

            // increment a count by X
            dbMG.increment("numInserts", 3);
            dbMG.increment("numDeletions", 10);

            // add a response time for a query.
            dbMG.setValue("queryResponseTime", 45);
            // These four samples feed the min, max and average names declared for
            // queryResponseTime, with numQueries as its count name.
            dbMG.setValue("queryResponseTime", 768);
            dbMG.setValue("queryResponseTime", 65);
            dbMG.setValue("queryResponseTime", 320);

            // change an Average
            dbMG.setValue("insertResponseTime", 568);
            dbMG.setValue("insertResponseTime", 7);
            dbMG.setValue("insertResponseTime", 676);

            // set a static value
            dbMG.setValue("numTables", 20);
            // Both metrics were declared with the static flag set, and each receives one value
            // here.
            dbMG.setValue("databaseDiskSize", 5643576);

            // test rangecount
            dbMG.addSample("idRange", 12);
            // 100 sits exactly on the first bound and 201 just past the 200 bound, so these
            // samples test the range edges.
            dbMG.addSample("idRange", 100);
            dbMG.addSample("idRange", 201);
            dbMG.addSample("idRange", 300);
            dbMG.addSample("idRange", 400);

            Trace.debug("dbMG Metrics Totals==>\n" + Metrics.getMetricGroupTotals(dbMG));

            // This reads totals across groups, so the log includes the SMTP, TopMovies and
            // database groups made above as well as dbMG.
            List<HashMap<String, Object>> all = Metrics.getAllMetricGroupTotals();
            Trace.debug("ALL metrics===>\n" + all.toString());

            List<HashMap<String, Object>> stockQuoteMGMetrics = Metrics.getMetricGroupTimeWindows(
                    stockQuoteMG, 0);
            Trace.debug("StockQuote time windows==>\n" + stockQuoteMGMetrics.toString());
        } catch (Exception e) {
            Trace.error(e);
        }
    }

    /**
     * One thread is made per MetricsTestThread subclass, each with its own iteration count; a
     * count of zero or less starts a thread that does no iterations.
     */
    public static boolean loadTest(int numCreateMGT, int numCreateMG, int numRead, int numFeedInvoke,
                                   int numMetricGroupFeedInvoke) {
        List<MetricsTestThread> threads = new ArrayList<MetricsTestThread>();
        threads.add(new MetricsFeedMetricGroupInvoker(numMetricGroupFeedInvoke));
        threads.add(new MetricReader(numRead));
        threads.add(new MetricsFeedInvoker(numFeedInvoke));
        threads.add(new MetricGroupCreator(numCreateMG));
        threads.add(new MetricGroupTypeCreator(numCreateMGT));
        // Every thread is started before any join, so creation, reads and HTTP calls run
        // concurrently.
        for (MetricsTestThread t : threads) {
            t.start();
        }
        try {
            for (MetricsTestThread t : threads) {
                // join makes each thread's write to exp visible here before the check below.
                t.join();
            }
        } catch (InterruptedException e) {
            Trace.error(e);
        }

        for (MetricsTestThread t : threads) {
            // The check stops at the first failing thread with one generic message; run() already
            // logged each exception.
            if (t.exp != null) {
                Trace.error("Metrics API test threads failed to complete without errors");
                return false;
            }
        }

        Trace.info("Metrics API test load threads completed without errors");
        return true;
    }

    //spin until the current second of the minute is a multiple of five (5 sec intervals)
    public static void waitForNewTimeWindowToStart() {
        // This busy-waits instead of sleeping: called at second 12 it returns at second 15, but
        // called at second 10 it returns at once without waiting for a later boundary.
        int secs = new GregorianCalendar().get(Calendar.SECOND);
        while ((secs % 5) != 0) {
            //spin
            secs = new GregorianCalendar().get(Calendar.SECOND);
        }
        Trace.debug("Time window timestamp=" + System.currentTimeMillis());
    }

    //returns true iff every row [i][0] here is present as a key in toCheck
    //and toCheck.get(row[0]) has the value row[1]
    //it's up to the caller to ensure that there isn't, for example, an extra key
    //with the toCheck that never shows up in here... this method only ensures 
    //that everything required to be there *is* there.
    public static boolean checkMetrics(Map<String, String> toCheck, String[][] shouldBe) {
        // An empty shouldBe returns true, and each row needs at least two entries or the indexing
        // throws.
        for (int i = 0; i < shouldBe.length; i++) {
            String key = shouldBe[i][0];
            String shouldBeValue = shouldBe[i][1];
            String toCheckValue = toCheck.get(key);

            // A key mapped to null counts the same as a missing key, because get returns null for
            // both.
            if (toCheckValue == null) {
                Trace.error("Metric [" + key + "] is null");
                return false;
            } else if (!shouldBeValue.equals(toCheckValue)) {
                Trace.error("Metric [" + key + "] has value [" + toCheckValue + "], should be [" + shouldBeValue + "]");
                return false;
            }
        }

        return true;
    }
}
