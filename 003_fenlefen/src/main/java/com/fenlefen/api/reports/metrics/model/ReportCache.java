/*
 * Keeps saved report definitions cached in memory through a single, eagerly created instance
 * backed by a FileCache over a fixed reports directory. Every public method is synchronized on
 * that instance, so reads wait for writes to finish. Each put tells each registered observer
 * whether the report was new or replaced, and each remove reports the deleted definition. Calling
 * refresh rebuilds the cache from its directory and sends no notifications.
 */
package com.fenlefen.api.reports.metrics.model;

import com.fenlefen.api.common.FileCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ReportCache
 * 
 * This class represents, in memory, a cache of the saved report definitions.
 */
public class ReportCache {
	public static interface IObserver {
		void onCreatedReport(Report report);

		void onRemovedReport(Report report);

		void onChangedReport(Report report);
	}

	private static final ReportCache singleton = new ReportCache();

	private ReportCache() {
		refresh();
	}

	public static ReportCache getInstance() {
		return singleton;
	}

	/**
	 * Static and never initialized here, so the assignment made by the constructor while the class
	 * initializes is kept.
	 */
	private static FileCache<Report> fileCache;
	private static List<IObserver> observers = new ArrayList<IObserver>();

	public synchronized void observe(IObserver observer) {
		observers.add(observer);
	}

	public synchronized void put(Report report) throws IOException, Exception {
		// Read before the add, since only the prior state shows whether this id is new, choosing
		// between onCreatedReport and onChangedReport.
		boolean exists = fileCache.exists(report.getId());

		fileCache.add(report);

		for (IObserver observer : observers) {
			if (exists)
				observer.onChangedReport(report);
			else
				observer.onCreatedReport(report);
		}
	}

	public synchronized void remove(String reportId) {
		// Taken before removal so observers still get the definition that was deleted.
		Report report = fileCache.get(reportId);
		fileCache.remove(reportId);

		for (IObserver observer : observers) {
			observer.onRemovedReport(report);
		}
	}

	public synchronized Report get(String reportId) {
		return fileCache.get(reportId);
	}

	public synchronized Collection<Report> getAll() {
		return fileCache.getAll();
	}

	public synchronized boolean reportExists(String name) {
		return fileCache.existsByName(name);
	}

	public synchronized void refresh() {
		fileCache = new FileCache<Report>("/emc/analytics/reports", Report.class, false);
	}
}
