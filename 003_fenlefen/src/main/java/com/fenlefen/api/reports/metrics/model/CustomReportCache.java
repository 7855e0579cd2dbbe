/*
 * Keeps saved custom report definitions in memory for the whole process through one eagerly built
 * instance that wraps a FileCache over a fixed directory. Each public method synchronizes on that
 * instance, so lookups never run during a put, remove or refresh. After each put or remove, the
 * change is passed to every registered observer; refresh replaces the backing FileCache without
 * notifying observers.
 */
package com.fenlefen.api.reports.metrics.model;

import com.fenlefen.api.common.FileCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * CustomReportCache
 * 
 * This class represents, in memory, a cache of the saved report definitions.
 */
public class CustomReportCache {
	public static interface IObserver {
		void onCreatedReport(CustomReport report);

		void onRemovedReport(CustomReport report);

		void onChangedReport(CustomReport report);
	}

	private static final CustomReportCache singleton = new CustomReportCache();

	private CustomReportCache() {
		refresh();
	}

	public static CustomReportCache getInstance() {
		return singleton;
	}

	/**
	 * Left without an initializer on purpose: the singleton's constructor sets it during class
	 * initialization, and an initializer here would run afterwards and overwrite it.
	 */
	private static FileCache<CustomReport> fileCache;
	private static List<IObserver> observers = new ArrayList<IObserver>();

	public synchronized void observe(IObserver observer) {
		observers.add(observer);
	}

	public synchronized void put(CustomReport report) throws IOException, Exception {
		// Existence is checked before adding, because afterwards the id would always exist and
		// observers would only ever be told the report changed.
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
		// The report is fetched before removal so that observers receive the removed object; an
		// unknown id passes whatever get returns for it.
		CustomReport report = fileCache.get(reportId);
		fileCache.remove(reportId);

		for (IObserver observer : observers) {
			observer.onRemovedReport(report);
		}
	}

	public synchronized CustomReport get(String reportId) {
		return fileCache.get(reportId);
	}

	public synchronized Collection<CustomReport> getAll() {
		return fileCache.getAll();
	}

	public synchronized boolean reportExists(String name) {
		return fileCache.existsByName(name);
	}

	public synchronized void refresh() {
		fileCache = new FileCache<CustomReport>("/emc/analytics/custom", CustomReport.class, false);
	}
}
