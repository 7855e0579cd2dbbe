/*
 * Holds the time series of one named metric, written by JAXB in the order id, name, series.
 * getSeries(name, interval) looks up a series by name and creates and appends one when none
 * matches.
 */
package com.fenlefen.api.reports.metrics.model;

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
@XmlType(propOrder={"id","name","series"})
@Summary("The metrics timeline report is a report of a specific metric over a period of time.")
public class MetricTimeline implements Serializable {

	private static final long serialVersionUID = -4047629291764898649L;

	@XmlElement
	@Summary("The metric name.")
	@SampleValue("numMessages")
	String name;
	
	// Being transient, id is dropped by Java serialization and is null after deserialization.
	// JAXB writes it through the @XmlElement getter below.
	transient String id;
	
	// An initial capacity of 1 only sizes the backing list; any number of series can be added.
	@XmlElement
	@Summary("The time series.")
	@SampleList
	List<Series> series = new ArrayList<Series>(1);
	
	public MetricTimeline() {}
	
	public MetricTimeline(String name) {
		this.name = name;	
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	// The getter is private, so code outside the class can set id but not read it back.
	@XmlElement
	private String getId() {
		return id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void addSeries(Series series) {
		this.series.add(series);
	}
	
	public List<Series> getSeries() {
		return series;
	}
	
	// Exact-name linear lookup; pointInterval is used only when no series of that name exists yet.
	// Example: getSeries("a", 60000) and then getSeries("a", 30000) return the same series, which
	// keeps the interval it was created with.
	public Series getSeries(String name,long pointInterval) {
		for (Series s : series) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		Series s = new Series(name,pointInterval);
		series.add(s);
		return s;
	}
}
