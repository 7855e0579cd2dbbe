/*
 * Keeps Report objects in a single file-backed cache and tells registered observers when a report
 * is created, changed or removed. put checks whether the report's id is already stored, then
 * either adds the report with a fresh id or updates it. It then signals observers using that
 * earlier existence result. Every instance method is synchronized on the one shared instance.
 */
package com.fenlefen.api.reports.metrics.model;

import com.fenlefen.api.common.FileCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportCache extends FileCache<Report> {
	public interface IObserver {
		public void onCreatedReport(Report report);
		public void onRemovedReport(Report report);
		public void onChangedReport(Report report);
	}
	private static final ReportCache singleton;
	static {		
		singleton = new ReportCache();
	}
	
	private static List<IObserver> observers;
	static {
		observers = new ArrayList<IObserver>();
	}
	
	private ReportCache() {
		super("/emc/analytics/reports");
	}
	
	public static ReportCache getInstance() {
		return singleton;
	}
	
	public synchronized void observe(IObserver observer) {
		observers.add(observer);
	}
	
	@Override
	public synchronized String add(Report entity) throws IOException, Exception {
		// Overwrites any id the report already carries, so callers must read the new id back from
		// the report.
		String id = String.valueOf( idGenerator.newID() );
		entity.setId(id);
		return update(id, entity);
	}
	
	public synchronized void put( Report report ) throws IOException, Exception {
		put( report, true );
	}

	public synchronized void put( Report report, boolean isSignalNewOrChangedReport ) throws IOException, Exception {
		// Existence is read before the write so the signal can tell created from changed; an id
		// not yet stored goes through add and the report receives a new id.
		boolean exists = super.exists( report.getId() );
		if (!exists) add(report);
		else super.update(report.getId(), report);
		
		if (isSignalNewOrChangedReport){
			signalNewOrChangedReport( report, exists );
		}
	}
	
	@Override
	public synchronized void remove( String reportId ) {
		Report report = super.get(reportId);
		super.remove( reportId );
		for (IObserver observer : observers) {
			observer.onRemovedReport(report);
		}
	}
	
	/**
	 * Scans all cached reports by name; reports with a null name are skipped, so a null name
	 * argument returns false.
	 */
	public synchronized boolean reportExists( String name ) {
		for ( Map.Entry<String, Report> entry : entities.entrySet()) {
			if(entry.getValue().getName() != null && entry.getValue().getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	private synchronized void signalNewOrChangedReport( Report report, boolean exists ) {
		for (IObserver observer : observers) {
			if (exists)
				observer.onChangedReport(report);
			else
				observer.onCreatedReport(report);
		}
	}
}
