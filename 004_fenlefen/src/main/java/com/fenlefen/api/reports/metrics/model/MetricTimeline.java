/*
 * Groups the time series reported for one named metric, along with an id that JAXB writes through
 * its private getter. Callers add series directly with addSeries, or through getSeries(name,
 * interval), which finds a series by name and creates and appends one when none matches. When only
 * that lookup is used, the list holds at most one series per name.
 */
package com.fenlefen.api.reports.metrics.model;

import com.fenlefen.api.annotations.md.ReadOnly;
import com.fenlefen.api.annotations.md.SampleList;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"id", "name", "series"})
@Summary("The metrics timeline report is a report of a specific metric over a period of time.")
public class MetricTimeline implements Serializable {
	private static final long serialVersionUID = -4047629291764898649L;
	
	@XmlElement @Summary("The metric name.") @SampleValue("numMessages") @ReadOnly
	String name;
	
	// Because id is transient it is left out of Java serialization, but the @XmlElement getter
	// still writes it to the JAXB output.
	transient String id;

	@XmlElement @Summary("The time series.") @SampleList
	List<Series> series = new ArrayList<Series>(1);
	
	public
	MetricTimeline() {
	}
	
	public 
	MetricTimeline(String name) {
		this.name = name;
	}

	public void
	setId(String id) {
		this.id = id;
	}

	@XmlElement
	private String
	getId() {
		return this.id;
	}

	public void
	setName(String name) {
		this.name = name;
	}

	public String
	getName() {
		return this.name;
	}
	
	public void
	addSeries(Series s) {
		this.series.add(s);
	}
	
	public List<Series> 
	getSeries() {
		// Returns the live list, so changes the caller makes to it alter this timeline.
		return this.series;
	}
	
	// Scans in list order and returns the first series whose name equals the given name. The
	// pointInterval argument is used only when a new series is created, so an existing series
	// keeps its own interval. A stored series with a null name makes this throw
	// NullPointerException.
	public Series
	getSeries(String name, long pointInterval) {
		for(Series s : series)
			if(s.getName().equals(name))
				return s;
		Series s = new Series(name, pointInterval);
		series.add(s);
		return s;
	}
}
