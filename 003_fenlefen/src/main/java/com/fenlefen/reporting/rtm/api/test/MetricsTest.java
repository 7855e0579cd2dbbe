/*
 * Manual and load tests for the real-time metrics API. test1 runs a series of scenarios in nested
 * blocks: it creates metric groups and types, updates them, provokes errors and logs totals, and
 * any exception not caught locally ends the remaining scenarios. loadTest runs five worker threads
 * at once and reports whether any of them recorded an exception. waitForNewTimeWindowToStart and
 * checkMetrics are helpers for timing a test and for comparing reported metric values with
 * expected strings.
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
 * A class to test the RTM API
 */
public class MetricsTest {

	public static void test1() {
		try {
			// Declared outside the first block so the last scenario can read this group's time
			// windows.
			MetricGroup stockQuoteMG;
			{
				// create a MetricGroup to represent StockQuote service
				stockQuoteMG = new MetricGroup("StockQuote", "Service");
				stockQuoteMG.increment("numMessages");
				Trace.debug("StockQuote Metrics Totals (after inc by 1)==>\n" + Metrics.getMetricGroupTotals(stockQuoteMG));
				// increment by another value
				stockQuoteMG.increment("numMessages", 20);
				Trace.debug("StockQuote Metrics Totals (after inc by 20)==>\n" + Metrics.getMetricGroupTotals(stockQuoteMG));
				// The cast assumes the total is stored as an Integer; a missing entry fails on
				// unboxing and ends test1 at the outer catch.
				int numMessages = (Integer)Metrics.getMetricGroupTotals(stockQuoteMG).get("numMessages");
				Trace.debug("numMessages=" + numMessages);
				HashMap<String, Object> l = Metrics.getMetricGroupTotals(stockQuoteMG);
				for (String metricName : l.keySet()) {
					System.out.println(metricName + "=" + l.get(metricName));
				}

				// declared metric does not match declared Metric Type
				stockQuoteMG.setValue("numMessages", 10);
				// Only MetricException is caught here; any other exception from the sample skips
				// to the outer catch.
				try {stockQuoteMG.addSample("numMessages", 23);} catch (MetricException e) {Trace.error(e);}

				// Metric not defined
				try {stockQuoteMG.increment("invalidCounter");} catch (IllegalArgumentException e) {Trace.error(e);}
			}

			{
				// user attempted to redeclare built-in MG with a different Name
				try {new MetricGroup("jdbc:mysql://127.0.0.1:3306/fenlefen", "DatabaseXXXX");} catch (IllegalArgumentException e) {Trace.error(e);}

				// create a new type of MetricGroup called "Database" which enables tracking of table inserts
				MetricGroupType databaseType = new MetricGroupType("Database", new String[]{"numInserts"});
				// eg: "jdbc:mysql://127.0.0.1:3306/fenlefen" database
				MetricGroup dbFenlefenMG = new MetricGroup("jdbc:mysql://127.0.0.1:3306/fenlefen", databaseType);
				dbFenlefenMG.increment("numInserts");
				Trace.debug("jdbc:mysql://127.0.0.1:3306/fenlefen Metrics Totals==>\n" + Metrics.getMetricGroupTotals(dbFenlefenMG));

				// reuse existing MGT
				MetricGroup dbFenlefen2MG = new MetricGroup("jdbc:mysql://db2:3306/fenlefen", "Database");
				dbFenlefen2MG.increment("numInserts");
				Trace.debug("jdbc:mysql://db2:3306/fenlefen Metrics Totals==>\n" + Metrics.getMetricGroupTotals(dbFenlefen2MG));
			}

			{
				// create an MT on the fly for a NEW MGT
				MetricGroupType smtpType = new MetricGroupType("SMTPSystem", new String[]{"counter1"});
				// The group below is found by type name alone, so the type is put into the
				// registry first.
				MetricGroupTypeRegistry.getInstance().registerMetricGroupType(smtpType);
				MetricGroup smtpMG = new MetricGroup("smtp:189.398.35", "SMTPSystem");
				smtpMG.increment("counter1");
				Trace.debug("smtp:189.398.35 Metrics Totals==>\n" + Metrics.getMetricGroupTotals(smtpMG));
			}

			{
				MetricGroup topMoviesMG;
				topMoviesMG = new MetricGroup("TopMovies", "Service");
				topMoviesMG.setValue("processingTime", 33);
				topMoviesMG.setValue("processingTime", 456);
				topMoviesMG.setValue("processingTime", 56);
				topMoviesMG.setValue("processingTime", 68);

				// [client-specific metrics]
				MetricGroup clientMG = new MetricGroup("John Smith", "ServiceUsagePerClient", topMoviesMG);
				clientMG.increment("numMessages");

				Trace.debug("topmovies Metrics Totals==>\n" + Metrics.getMetricGroupTotals(topMoviesMG));
				Trace.debug("client Metrics Totals==>\n" + Metrics.getMetricGroupTotals(clientMG));
			}

			{
				// Builds a type through the one-argument constructor and addMetricType calls,
				// instead of passing metric names to the constructor as the earlier scenarios do.
				MetricGroupType databaseMGT = new MetricGroupType("DatabaseTracker");
				databaseMGT.addMetricType(new MetricTypeValue("numQueries"));
				databaseMGT.addMetricType(new MetricTypeValue("numInserts"));

				databaseMGT.addMetricType(new MetricTypeValue("numDeletions"));
				databaseMGT.addMetricType(new MetricTypeValue("queryResponseTime", "queryResponseTimeMin", "queryResponseTimeMax",
						"queryResponseTimeAvg", false, true));
				databaseMGT.addMetricType(new MetricTypeValue("insertResponseTime", null, null, "insertResponseTimeAvg",
						false, true));
				// The same definition is added a second time outside any try, so the rest of this
				// scenario runs only if addMetricType accepts the repeat.
				databaseMGT.addMetricType(new MetricTypeValue("insertResponseTime", null, null, "insertResponseTimeAvg",
						false, true));

				// This type reuses the derived name already given to the maximum of
				// queryResponseTime; whatever addMetricType throws is logged and the scenario
				// continues.
				try {databaseMGT.addMetricType(new MetricTypeValue("insertResponseTime2", null, null, "queryResponseTimeMax",
						false, true));} catch (Exception e) {Trace.error(e);}
				databaseMGT.addMetricType(new MetricTypeValue("numTables", null, null, null, true, false));
				databaseMGT.addMetricType(new MetricTypeValue("databaseDiskSize", null, null, null, true, false));
				// range count metric type
				MetricRange[] metricRanges = new MetricRange[3];
				// Worked example for the samples below: 12 meets both LT bounds, 100 meets only LT
				// 200, and 201, 300 and 400 meet GTEQ 200; how a sample that meets two ranges is
				// counted is left to MetricTypeRangeCount.
				metricRanges[0] = new MetricRange("NumInsertsForId-lt-100", 100, MetricRange.MetricRangeOperator.LT);
				metricRanges[1] = new MetricRange("NumInsertsForId-lt-200", 200, MetricRange.MetricRangeOperator.LT);
				metricRanges[2] = new MetricRange("NumInsertsForId-gteq-200", 200, MetricRange.MetricRangeOperator.GTEQ);
				databaseMGT.addMetricType(new MetricTypeRangeCount("idRange", metricRanges));

				// test MetricGroup in general
				MetricGroup dbMG = new MetricGroup("jdbc:mysql://tracked-db:3306/fenlefen", databaseMGT);
				dbMG.increment("numQueries");
				dbMG.increment("numInserts", 3);
				dbMG.increment("numDeletions", 10);
				dbMG.setValue("queryResponseTime", 45);
				dbMG.setValue("queryResponseTime", 768);
				dbMG.setValue("queryResponseTime", 65);
				dbMG.setValue("queryResponseTime", 320);
			
				dbMG.setValue("insertResponseTime", 568);
				dbMG.setValue("insertResponseTime", 7);
				dbMG.setValue("insertResponseTime", 676);
			
				dbMG.setValue("numTables", 20);
				dbMG.setValue("databaseDiskSize", 5643576);
			
				{
				dbMG.addSample("idRange", 12);
				dbMG.addSample("idRange", 100);
				dbMG.addSample("idRange", 201);
				dbMG.addSample("idRange", 300);
				dbMG.addSample("idRange", 400);
				}
				Trace.debug("dbMG Metrics Totals==>\n" + Metrics.getMetricGroupTotals(dbMG));

				// Logged after all scenarios so that groups created earlier in test1 can appear in
				// the list.
				List<HashMap<String, Object>> all = Metrics.getAllMetricGroupTotals();
				Trace.debug("ALL metrics===>\n" + all.toString());
				List<HashMap<String, Object>> stockQuoteMGMetrics = Metrics.getMetricGroupTimeWindows(stockQuoteMG, 0);
				Trace.debug("StockQuote time windows==>\n" + stockQuoteMGMetrics.toString());
			}
		} catch (Exception e) {
			Trace.error(e);
		}
	}
	
	/**
	 * Each argument is the invocation count handed to one worker's constructor. All five threads
	 * are started before any is joined so that they run at the same time; the result is false if
	 * any thread's exp field is non-null after the joins.
	 */
	public static boolean loadTest(int numCreateMGT, int numCreateMG, int numRead, int numFeedInvoke, int numMetricGroupFeedInvoke) {
		List<MetricsTestThread> threads = new ArrayList<MetricsTestThread>();
		threads.add(new MetricsFeedMetricGroupInvoker(numMetricGroupFeedInvoke));
		threads.add(new MetricReader(numRead));
		threads.add(new MetricsFeedInvoker(numFeedInvoke));
		threads.add(new MetricGroupCreator(numCreateMG));
		threads.add(new MetricGroupTypeCreator(numCreateMGT));
		
		// Start all threads
		for (MetricsTestThread t : threads) {
			t.start();
		}
		try {
			// Join all threads
			for (MetricsTestThread t : threads) {
				// An interrupt during a join stops the waiting for the remaining threads, but the
				// error check below still runs, possibly while some threads are still working.
				t.join();
			}
		} catch (InterruptedException e) {
			Trace.error(e);;
		}
		
		// Check for errors
		for (MetricsTestThread t : threads) {
			// Returns at the first failed thread, so later threads are not checked or reported.
			if (t.exp != null) {
				Trace.error("Metrics API test threads failed to complete without errors");
				return false;
			}
		}
		Trace.info("Metrics API test load threads completed without errors");
		return true;
	}
	
	/**
	 * Spins, re-reading the clock, until the seconds field is a multiple of 5: at second 12 it
	 * returns at second 15, and at second 0 or 5 it returns at once.
	 */
	public static void waitForNewTimeWindowToStart() {
		// Wait for a new data time window to be started
		int secs = new GregorianCalendar().get(Calendar.SECOND);
		while ((secs % 5) != 0) {
			secs = new GregorianCalendar().get(Calendar.SECOND);
		}
		Trace.debug("Time window timestamp=" + System.currentTimeMillis());
	}
	
	/**
	 * Each row of shouldBe holds a key and its expected string value, which must be non-null.
	 * Returns false and logs at the first key that is missing from toCheck or holds a different
	 * value; keys in toCheck that are not listed are ignored, and an empty shouldBe returns true.
	 */
	public static boolean checkMetrics(Map<String, String> toCheck, String[][] shouldBe) {
		for (int i = 0; i < shouldBe.length; i++) {
			String key = shouldBe[i][0];
			String shouldBeValue = shouldBe[i][1];
			String toCheckValue = toCheck.get(key);
			if (toCheckValue == null) {
				Trace.error("Metric [" + key + "] is null");
				return false;
			}
			else if (!shouldBeValue.equals(toCheckValue) ) {
				Trace.error("Metric [" + key + "] has value [" + toCheckValue + "], should be [" + shouldBeValue + "]");
				return false;
			}
		}
		return true;
	}
}
