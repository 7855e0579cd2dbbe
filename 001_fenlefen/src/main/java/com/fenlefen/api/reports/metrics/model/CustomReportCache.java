/*
 * Keeps custom reports in one process-wide FileCache, built with the path "/emc/analytics/custom".
 * It notifies registered observers of each create, change and removal done through put and remove;
 * add alone notifies no one. Its own mutating methods are synchronized on the singleton.
 */
package com.fenlefen.api.reports.metrics.model;

import com.fenlefen.api.common.FileCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomReportCache extends FileCache<CustomReport> {

	public interface IObserver {
		void onCreatedReport(CustomReport report);
		void onRemovedReport(CustomReport report);
		void onChangedReport(CustomReport report);
	}

	private static final CustomReportCache singleton = new CustomReportCache();

	/**
	 * Static and only ever appended to in this class; registering the same observer twice makes it
	 * get each event twice.
	 */
	private static List<IObserver> observers = new ArrayList<IObserver>();

	private CustomReportCache() {
		super("/emc/analytics/custom");
	}

	public static CustomReportCache getInstance() {
		return singleton;
	}

	public synchronized void observe(IObserver observer) {
		observers.add(observer);
	}
	
	@Override
	public synchronized String add(CustomReport entity)
			throws IOException, Exception {
		String id = String.valueOf(idGenerator.newID());
		entity.setId(id);
		return update(id, entity);
	}

	/**
	 * For an id not yet stored, add assigns a newly generated id, replacing the one the report
	 * carried, and observers get onCreatedReport; otherwise the report is updated under its id and
	 * they get onChangedReport. Observers run while the lock is held.
	 */
	public synchronized void put(CustomReport report) throws IOException, Exception {
		boolean exists = super.exists(report.getId());
		if (!exists) {
			add(report);
		} else {
			super.update(report.getId(),report);
		}
		for (IObserver observer : observers) {
			if (exists) {
				observer.onChangedReport(report);
			} else {
				observer.onCreatedReport(report);
			}
		}
	}

	@Override
	public synchronized void remove(String reportId) {
		// Fetched before removal so observers still receive the removed report.
		CustomReport report = super.get(reportId);
		super.remove(reportId);
		for (IObserver observer : observers) {
			observer.onRemovedReport(report);
		}
	}

	/**
	 * Linear scan over all cached reports with exact, case-sensitive name comparison; reports with
	 * a null name never match.
	 */
	public synchronized boolean reportExists(String name) {
		for (Map.Entry<String, CustomReport> entry : entities.entrySet()) {
			if (entry.getValue().getName() != null && entry.getValue().getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
